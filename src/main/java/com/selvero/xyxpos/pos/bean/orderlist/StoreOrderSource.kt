/*
 * Lists the order-source choices for the store order list filter, each tied to its label's string
 * resource.
 */
package com.selvero.xyxpos.pos.bean.orderlist

import com.selvero.xyxpos.core.R

/**
 * 门店订单列表页筛选渠道。
 */
enum class StoreOrderSource(val labelResId: Int) {
    ALL(R.string.core_common_all_sources),
    /**
     * This label comes from the pos module's R class; the others come from core.
     */
    POS(com.selvero.xyxpos.pos.R.string.pos_ui_front_pos),
    PAD_ORDERING(R.string.core_common_pad_orders),
    KIOSK(R.string.core_common_self_order_kiosk),
    MOBILE_ORDERING(R.string.core_common_mobile_orders)
}
