package com.selvero.xyxpos.pos.orderlist

/**
 * 门店订单当前可视列表的选中结果。
 */
internal data class StoreOrderVisibleSelection(
    val orderId: Long?,
    val initialSelectionApplied: Boolean,
)
