/*
 * Filter state for the store order list; the defaults are an empty keyword and date text,
 * ORDER_TIME, SETTLE, ALL sources, the current cashier only and no dining type.
 */
package com.selvero.xyxpos.pos.bean.orderlist

data class StoreOrderFilterUiState(
    val keyword: String = "",
    val dateRangeText: String = "",
    val selectedTimeType: StoreOrderTimeType = StoreOrderTimeType.ORDER_TIME,
    val selectedOrderStatus: StoreOrderStatus = StoreOrderStatus.SETTLE,
    val selectedSource: StoreOrderSource = StoreOrderSource.ALL,
    val onlyCurrentCashier: Boolean = true,
    val selectedDiningType: StoreOrderDiningType? = null
)
