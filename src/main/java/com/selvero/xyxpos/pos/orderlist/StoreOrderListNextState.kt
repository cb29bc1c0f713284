/*
 * Computes the next order-list UI state for a refresh, choosing between an incremental update of
 * the current state and a full reload. The incremental loader runs only when the change set passes
 * the guard below. A non-null result records "incremental" in refreshMode; a null result falls
 * back to a full load and records "full_fallback". refreshMode is a Ref holder the caller reads
 * afterwards, and it stays untouched when no incremental attempt was made.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderStatus

import kotlin.jvm.internal.Ref

private suspend fun storeOrderListNextState(
    changedOrderIds: Set<Long>?,
    currentUiState: StoreOrderListUiState,
    initialSelectedStatus: StoreOrderStatus,
    currentShopId: Long?,
    refreshMode: Ref.ObjectRef<String?>,
    hasReadySnapshot: Boolean,
    sourceQueryWindowToken: Long,
    expectedQueryWindowToken: Long,
): StoreOrderListUiState {
    // Incremental refresh only for a small change set against a still-current query window.
    val safeChangedOrderIds = changedOrderIds?.takeIf { changedIds ->
        hasReadySnapshot &&
            sourceQueryWindowToken == expectedQueryWindowToken &&
            StoreOrderRuntimeData.isListQueryWindowCurrent(
                shopId = currentShopId,
                expectedQueryWindowToken = expectedQueryWindowToken,
            ) &&
            changedIds.isNotEmpty() &&
            changedIds.size <= 8
    }
    val incremental = safeChangedOrderIds?.let { changedIds ->
        loadStoreOrderListIncrementalUiState(
            currentState = currentUiState,
            changedOrderIds = changedIds,
            selectedStatus = initialSelectedStatus,
            expectedShopId = requireNotNull(currentShopId),
        )
    }
    return if (incremental != null) {
        refreshMode.element = "incremental"
        incremental
    } else {
        if (safeChangedOrderIds != null) {
            refreshMode.element = "full_fallback"
        }
        // The full reload starts from an empty state but keeps the selection: the selected order's
        // id, or else the remembered selection for ALL.
        loadStoreOrderListUiState(
            fallbackState = StoreOrderRuntimeData.emptyListUiState(),
            selectedStatus = initialSelectedStatus,
            selectedOrderId = currentUiState.selectedOrder?.id
                ?: currentUiState.stableIndex.selectedOrderIdByStatus[StoreOrderStatus.ALL],
            expectedShopId = requireNotNull(currentShopId),
        )
    }
}
