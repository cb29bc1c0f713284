/*
 * Bundles order rows, id list, id set, id-keyed map and filter tabs into one immutable value.
 */
package com.selvero.xyxpos.pos.bean.orderlist

/**
 * Every default is empty; resolved starts false.
 */
data class StoreOrderListPresentationUiState(
    val orders: List<StoreOrderListItemUiState> = emptyList(),
    val orderIds: List<Long> = emptyList(),
    val orderIdSet: Set<Long> = emptySet(),
    val orderById: Map<Long, StoreOrderListItemUiState> = emptyMap(),
    val filterTabs: List<StoreOrderStatusFilterUiState> = emptyList(),
    val resolved: Boolean = false
)
