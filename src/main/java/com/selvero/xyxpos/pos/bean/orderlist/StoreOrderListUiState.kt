/*
 * Gathers what the store order list screen shows into one immutable snapshot: the orders and their
 * details, filter state, loading and error flags, and the stable index tied to the source order
 * revision.
 */
package com.selvero.xyxpos.pos.bean.orderlist

import androidx.compose.runtime.Stable

/**
 * Equality covers every field, so any change, even to one flag, makes an unequal state.
 */
@Stable
data class StoreOrderListUiState(
    val businessDateText: String,
    val filterTabs: List<StoreOrderStatusFilterUiState>,
    val selectedStatus: StoreOrderStatus,
    val orders: List<StoreOrderListItemUiState>,
    val orderDetails: List<StoreOrderDetailUiState>,
    val selectedOrder: StoreOrderDetailUiState?,
    val filterState: StoreOrderFilterUiState,
    val contentReady: Boolean = true,
    val refreshing: Boolean = false,
    val loadErrorMessage: String? = null,
    // 源订单快照的 revision，默认 -1
    val sourceOrderRevision: Long = -1L,
    val stableIndex: StoreOrderListStableIndexUiState = StoreOrderListStableIndexUiState(),
    val presentationState: StoreOrderListPresentationUiState = StoreOrderListPresentationUiState(),
)
