/*
 * Defines the statuses offered by the store order list filter, each with a label resource and
 * display color. The companion object builds the list of filter choices and converts a lifecycle
 * status by its constant name.
 */
package com.selvero.xyxpos.pos.bean.orderlist

import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus

/**
 * 门店订单列表页筛选状态。
 */
enum class StoreOrderStatus(val labelResId: Int, val color: Color) {
    ALL(labelResId = R.string.core_common_all, color = Color(0xFF19191C)),
    UNSETTLED(labelResId = com.selvero.xyxpos.pos.R.string.pos_unchecked_orders, color = Color(0xFFF59E0B)),
    INIT(labelResId = com.selvero.xyxpos.pos.R.string.pos_ui_unpaid, color = Color(0xFFF43F5E)),
    PAY(labelResId = R.string.core_paying, color = Color(0xFFF59E0B)),
    SETTLE(labelResId = R.string.core_common_settled, color = Color(0xFF22C55E)),
    REFUSE(labelResId = com.selvero.xyxpos.pos.R.string.pos_ui_rejected, color = Color(0xFFEF4444)),
    CANCEL(labelResId = R.string.core_common_voided, color = Color(0xFF94A3B8)),
    RETURN(labelResId = R.string.core_common_refunded, color = Color(0xFFEC4899)),
    VOID(labelResId = R.string.core_order_invalidated, color = Color(0xFF94A3B8));

    companion object {
        /**
         * Keeps declaration order, so ALL stays first; only UNSETTLED is left out.
         */
        val visibleFilterStatuses: List<StoreOrderStatus> =
            entries.filterNot { it == UNSETTLED }

        /**
         * valueOf matches by name, so any OrderLifecycleStatus constant without a same-named entry
         * here throws IllegalArgumentException.
         */
        fun fromLifecycleStatus(status: OrderLifecycleStatus): StoreOrderStatus =
            StoreOrderStatus.valueOf(status.name)
    }
}
