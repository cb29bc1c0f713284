/*
 * Decides which order is selected in the store order list. The stable-index pick is the first
 * order of the chosen status. The visible-list rule keeps, resets or defers the selection, and
 * returns a flag that the caller passes back on the next call.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListStableIndexUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderStatus

/**
 * 订单列表稳定索引初始选中：取所选状态的首单。
 */
internal fun resolveStoreOrderInitialSelectionId(
    stableIndex: StoreOrderListStableIndexUiState,
    selectedStatus: StoreOrderStatus,
): Long? {
    val targetStatus = selectedStatus
    // Returns null when the status has no entry in the map.
    return stableIndex.firstOrderIdByStatus[targetStatus]
}

/**
 * 统一订单列表的选中规则。
 *
 * 首次选中时取仍可见的请求项，否则取首项；请求项不可见时暂不选中。
 * 之后 resetToFirst 时重置到首项，否则尽量保留原选中项。
 */
internal fun resolveStoreOrderVisibleSelection(
    currentOrderId: Long?,
    visibleOrderIds: List<Long>,
    initialSelectionApplied: Boolean,
    requestedOrderId: Long? = null,
    resetToFirst: Boolean = false,
): StoreOrderVisibleSelection {
    // An empty list clears the selection but leaves the flag as it was given.
    if (visibleOrderIds.isEmpty()) {
        return StoreOrderVisibleSelection(orderId = null, initialSelectionApplied = initialSelectionApplied)
    }

    if (!initialSelectionApplied) {
        // A requested order that is not yet visible keeps the flag false, so a later call can
        // still pick it.
        if (requestedOrderId != null && requestedOrderId !in visibleOrderIds) {
            return StoreOrderVisibleSelection(orderId = null, initialSelectionApplied = false)
        }
        return StoreOrderVisibleSelection(
            orderId = requestedOrderId?.takeIf { it in visibleOrderIds } ?: visibleOrderIds.first(),
            initialSelectionApplied = true,
        )
    }

    if (resetToFirst) {
        return StoreOrderVisibleSelection(
            orderId = visibleOrderIds.first(),
            initialSelectionApplied = true,
        )
    }

    // Example: with current 7 and visible [3,5] the result is 3, while current 5 stays 5.
    return StoreOrderVisibleSelection(
        orderId = currentOrderId?.takeIf { it in visibleOrderIds } ?: visibleOrderIds.first(),
        initialSelectionApplied = true,
    )
}
