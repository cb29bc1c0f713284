/*
 * Decides which order the order list selects, and whether an order detail load may reuse a
 * snapshot selection or retry. Both selection overloads fall back in the same order: the preferred
 * id if it passes the status filter, then an order marked selected that passes it, then the first
 * order that passes it.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListItemUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListStableIndexUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderStatus

private const val STORE_ORDER_DETAIL_REVISION_AUTO_RETRY_LIMIT = 1

private fun StoreOrderListItemUiState.matchesSelectedStatus(status: StoreOrderStatus): Boolean {
    return this.status.matchesStatusFilter(status)
}

fun resolveStoreOrderSelectionId(
    orders: List<StoreOrderListItemUiState>,
    preferredOrderId: Long?,
    selectedStatus: StoreOrderStatus
): Long? {
    // Example: if preferred order 12 fails the status filter and order 8 is marked selected and
    // passes, the result is 8. If no order passes, the result is null.
    if (preferredOrderId != null && orders.any { it.id == preferredOrderId && it.matchesSelectedStatus(selectedStatus) }) {
        return preferredOrderId
    }
    return orders.firstOrNull { it.selected && it.matchesSelectedStatus(selectedStatus) }?.id
        ?: orders.firstOrNull { it.matchesSelectedStatus(selectedStatus) }?.id
}

/**
 * 使用稳定索引选择可见订单。
 */
fun resolveStoreOrderSelectionId(
    stableIndex: StoreOrderListStableIndexUiState,
    preferredOrderId: Long?,
    selectedStatus: StoreOrderStatus
): Long? {
    // Looks orders up in the index maps instead of scanning a list. A preferred id missing from
    // orderById falls through to the per-status maps.
    val preferredOrder = preferredOrderId
        ?.let { stableIndex.orderById[it] }
        ?.takeIf { it.status.matchesStatusFilter(selectedStatus) }
    if (preferredOrder != null) {
        return preferredOrder.id
    }
    return stableIndex.selectedOrderIdByStatus[selectedStatus]
        ?: stableIndex.firstOrderIdByStatus[selectedStatus]
}

/**
 * 快照状态与路由状态一致时才允许复用选中结果。
 */
fun canReuseStoreOrderSnapshotSelection(
    snapshotStatus: StoreOrderStatus,
    routeStatus: StoreOrderStatus
): Boolean {
    return snapshotStatus == routeStatus
}

/**
 * 判断详情是否还能进行一次无修订重试。
 */
fun shouldRetryStoreOrderDetailWithoutRevision(retryCount: Int): Boolean {
    // With the limit of 1, a retry count of 0 allows one retry, and any count from 1 upward
    // refuses it.
    return retryCount < STORE_ORDER_DETAIL_REVISION_AUTO_RETRY_LIMIT
}
