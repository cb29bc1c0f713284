package com.selvero.xyxpos.pos.dialog

import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.order.SplitOrderSaveRequest
import com.selvero.xyxpos.core.data.order.pendingLocalMutationOrNull
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.pos.bean.order.SplitOrderCardData

/**
 * Builds the save requests of one split or merge group. Every real card (sort != -1) becomes one
 * order: a card with a saved order id keeps that order, a card with id 0 becomes a new order, and
 * the card holding [primaryOrderId] retains the primary order. Refunded items are not shown on any
 * card, so they stay on the primary order. Source orders emptied by a merge are sent with no
 * items, which voids them.
 */
private fun buildSplitOrderSaveRequests(
    cardSnapshots: List<Triple<SplitOrderCardData, List<OrderGoodsItemEntity>, List<OrderPackageItemEntity>>>,
    removedOrderIds: List<Long>,
    primaryOrderId: Long,
    refundedItems: List<OrderGoodsItemEntity>,
    refundedPackageItems: List<OrderPackageItemEntity>,
): List<SplitOrderSaveRequest> {
    val cardRequests = cardSnapshots.map { (card, dishes, packages) ->
        val primary = card.orderId == primaryOrderId
        SplitOrderSaveRequest(
            orderId = card.orderId.takeIf { it > 0L },
            items = if (primary) dishes + refundedItems else dishes,
            packageItems = if (primary) packages + refundedPackageItems else packages,
            retainPrimaryOrder = primary,
        )
    }
    val keptOrderIds = cardSnapshots.mapTo(HashSet()) { it.first.orderId }
    val removedRequests = removedOrderIds
        .filter { it > 0L && it !in keptOrderIds }
        .distinct()
        .map { orderId -> SplitOrderSaveRequest(orderId = orderId, items = emptyList()) }
    return cardRequests + removedRequests
}

/**
 * Saves the split or merge group shown by the dialog and returns the primary (root) order id.
 */
internal suspend fun submitSplitOrder(
    orderId: Long,
    deskId: Long?,
    primaryOrderId: Long,
    tableName: String,
    cards: List<SplitOrderCardData>,
    removedOrderIds: List<Long>,
    refundedItems: List<OrderGoodsItemEntity>,
    refundedPackageItems: List<OrderPackageItemEntity>,
): Long {
    val snapshots = cards.filter { it.sort != -1 }.map { card ->
        Triple(card, card.dishes.toList(), card.packageItems.toList())
    }
    val saved = OrderUtil.saveSplitOrders(
        deskId = deskId,
        tableName = tableName,
        requests = buildSplitOrderSaveRequests(snapshots, removedOrderIds, primaryOrderId, refundedItems, refundedPackageItems),
    )
    // The primary survives the split; the dialog's own order is the fallback root.
    return saved.firstOrNull { it.id == primaryOrderId }?.id ?: primaryOrderId.takeIf { it > 0L } ?: orderId
}

/**
 * Saves the group from snapshots taken on the calling thread; the primary order id is written back
 * to [primaryOrderIdState] once saved.
 */
internal suspend fun saveSplitOrderGroup(
    cardSnapshots: List<Triple<SplitOrderCardData, List<OrderGoodsItemEntity>, List<OrderPackageItemEntity>>>,
    removedOrderIds: List<Long>,
    deskId: Long?,
    primaryOrderIdState: MutableState<Long>,
    refundedItemsState: MutableState<List<OrderGoodsItemEntity>>,
    refundedPackageItemsState: MutableState<List<OrderPackageItemEntity>>,
    tableNameState: MutableState<String>,
) {
    val primaryOrderId = primaryOrderIdState.value
    val saved = OrderUtil.saveSplitOrders(
        deskId = deskId,
        tableName = tableNameState.value,
        requests = buildSplitOrderSaveRequests(
            cardSnapshots,
            removedOrderIds,
            primaryOrderId,
            refundedItemsState.value,
            refundedPackageItemsState.value,
        ),
    )
    saved.firstOrNull { it.id == primaryOrderId }?.id?.let { primaryOrderIdState.value = it }
}

/**
 * The message for a failed split or merge submit. Backend-confirmed local changes come first,
 * then other pending local changes, then merge versus split.
 */
internal fun splitOrderFailureMessage(
    throwable: Throwable,
    isMerge: Boolean,
    localSaveFailedMessage: String,
    updateInProgressMessage: String,
    mergeFailedMessage: String,
    splitFailedMessage: String,
): String {
    val pending = throwable.pendingLocalMutationOrNull()
    return when {
        pending?.backendConfirmed == true -> localSaveFailedMessage
        pending != null -> updateInProgressMessage
        isMerge -> mergeFailedMessage
        else -> splitFailedMessage
    }
}
