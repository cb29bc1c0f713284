/*
 * Builds a lookup index over order rows in one pass: ids in list order, an id set, rows by id, a
 * per-row revision hash, and the first and first-selected order per status key. Working linked
 * collections are copied into read-only ones at the end.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListItemUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListStableIndexUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderStatus

fun buildStoreOrderListStableIndex(
    orders: List<StoreOrderListItemUiState>
): StoreOrderListStableIndexUiState {
    // An empty list returns the default index without allocating the working maps.
    if (orders.isEmpty()) {
        return StoreOrderListStableIndexUiState()
    }
    val stableIds = ArrayList<Long>(orders.size)
    val stableIdSet = LinkedHashSet<Long>(orders.size)
    val ordersById = LinkedHashMap<Long, StoreOrderListItemUiState>(orders.size)
    val revisionById = LinkedHashMap<Long, Long>(orders.size)
    val firstOrderIdByStatus = LinkedHashMap<StoreOrderStatus, Long>()
    val selectedOrderIdByStatus = LinkedHashMap<StoreOrderStatus, Long>()

    // Rows with a non-positive id are skipped entirely. A repeated positive id is appended to
    // orderIds twice, while the maps keep its last row and revision, and the per-status entries
    // keep the earliest row.
    orders.forEach { order ->
        if (order.id <= 0L) return@forEach
        stableIds += order.id
        stableIdSet += order.id
        ordersById[order.id] = order
        revisionById[order.id] = order.storeOrderListRevision()
        // A row can claim up to three keys (ALL and UNSETTLED when its status matches those
        // filters, plus its own status), and the first row to claim a key wins.
        if (order.status.matchesStatusFilter(StoreOrderStatus.ALL) &&
            !firstOrderIdByStatus.containsKey(StoreOrderStatus.ALL)
        ) {
            firstOrderIdByStatus[StoreOrderStatus.ALL] = order.id
        }
        if (!firstOrderIdByStatus.containsKey(StoreOrderStatus.UNSETTLED) &&
            order.status.matchesStatusFilter(StoreOrderStatus.UNSETTLED)
        ) {
            firstOrderIdByStatus[StoreOrderStatus.UNSETTLED] = order.id
        }
        if (!firstOrderIdByStatus.containsKey(order.status)) {
            firstOrderIdByStatus[order.status] = order.id
        }
        // Selected rows fill the selection map under the same first-wins rules.
        if (order.selected) {
            if (order.status.matchesStatusFilter(StoreOrderStatus.ALL) &&
                !selectedOrderIdByStatus.containsKey(StoreOrderStatus.ALL)
            ) {
                selectedOrderIdByStatus[StoreOrderStatus.ALL] = order.id
            }
            if (!selectedOrderIdByStatus.containsKey(StoreOrderStatus.UNSETTLED) &&
                order.status.matchesStatusFilter(StoreOrderStatus.UNSETTLED)
            ) {
                selectedOrderIdByStatus[StoreOrderStatus.UNSETTLED] = order.id
            }
            if (!selectedOrderIdByStatus.containsKey(order.status)) {
                selectedOrderIdByStatus[order.status] = order.id
            }
        }
    }

    // The copies keep the insertion order of the working collections.
    return StoreOrderListStableIndexUiState(
        orderIds = stableIds.toList(),
        orderIdSet = stableIdSet.toSet(),
        orderById = ordersById.toMap(),
        orderRevisions = revisionById.toMap(),
        firstOrderIdByStatus = firstOrderIdByStatus.toMap(),
        selectedOrderIdByStatus = selectedOrderIdByStatus.toMap(),
    )
}

// Order-sensitive hash over the fields shown for a list row.
private fun StoreOrderListItemUiState.storeOrderListRevision(): Long {
    var hash = 1125899906842597L
    fun mix(value: Any?) {
        // Each field's hashCode, or 0 for null, is folded in with Long multiply-by-31 that wraps
        // on overflow, so reordering the mixes changes every revision.
        hash = hash * 31L + (value?.hashCode() ?: 0)
    }

    mix(id)
    mix(title)
    mix(orderTailNo)
    mix(timeText)
    mix(amountText)
    mix(status)
    mix(sourceText)
    mix(diningTypeText)
    mix(businessDateText)
    mix(settlementTimeText)
    mix(searchText)
    mix(orderTimeFilterMillis)
    mix(businessDateFilterMillis)
    mix(settlementTimeFilterMillis)
    mix(settlementDeviceSn)
    return hash
}
