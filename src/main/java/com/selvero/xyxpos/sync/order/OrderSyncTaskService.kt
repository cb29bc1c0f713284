package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.BusinessMessageType.*

internal fun BusinessMessageType.usesBusinessKeyAsStableMessageId(): Boolean = when (this) {
    // These types reuse their business key as message id. All other types return false.
    GOODS_CHANGED,
    ROLE_PERMISSIONS_CHANGED,
    ORDER_REMARK_CHANGED,
    HELD_ORDER_DELETED,
    TABLE_CLEAR_SETTINGS_CHANGED,
    BUSINESS_DATA_RESET -> true
    else -> false
}
