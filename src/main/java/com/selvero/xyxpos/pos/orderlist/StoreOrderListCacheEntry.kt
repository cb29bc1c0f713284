/*
 * Pairs one shop's order-list UI state with the order, pricing and query-window values it came
 * from.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListUiState

data class StoreOrderListCacheEntry(
    val shopId: Long,
    val uiState: StoreOrderListUiState,
    val orderRevision: Long,
    val pricingRevision: Long,
    val queryWindowToken: Long,
)
