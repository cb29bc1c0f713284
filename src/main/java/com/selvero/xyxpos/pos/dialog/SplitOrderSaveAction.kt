/*
 * Turns the split dialog's card snapshots into save requests and persists them. Each card becomes
 * one request; removed order ids that no card still holds become empty requests. The primary
 * order's card also carries the refunded items and packages. Two `check` calls then throw
 * IllegalStateException unless enough requests hold unlocked lines and one of them keeps the
 * primary order. After that, `OrderUtil.saveSplitOrders` receives every request.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.order.SplitOrderSaveRequest
import com.selvero.xyxpos.core.data.order.isRefundedSplitLocked
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.pos.bean.order.SplitOrderCardData

internal suspend fun splitOrderSaveAction(
    cardSnapshots: List<Triple<SplitOrderCardData, List<OrderGoodsItemEntity>, List<OrderPackageItemEntity>>>,
    removedOrderIdSnapshots: List<Long>,
    deskId: Long?,
    primaryOrderId: MutableState<Long>,
    refundedItems: MutableState<List<OrderGoodsItemEntity>>,
    refundedPackageItems: MutableState<List<OrderPackageItemEntity>>,
    tableName: MutableState<String>
): List<OrderInfoEntity> {
    val persistedRequests = cardSnapshots.mapNotNull { (card, cardItems, cardPackageItems) ->
        val cardOrderId = card.orderId.takeIf { it > 0L }
        // A new card with no lines is dropped. An existing order is always sent, even when empty,
        // so it can be cleared.
        if (cardOrderId == null && cardItems.isEmpty() && cardPackageItems.isEmpty()) {
            return@mapNotNull null
        }
        val primaryOrderIdValue = primaryOrderId.value
        // Refunded lines are put first, and only on the card whose id equals the primary order id.
        val itemsWithRefund = if (cardOrderId != null && cardOrderId == primaryOrderIdValue) {
            refundedItems.value + cardItems
        } else {
            cardItems
        }
        val packageItemsWithRefund = if (cardOrderId != null && cardOrderId == primaryOrderIdValue) {
            refundedPackageItems.value + cardPackageItems
        } else {
            cardPackageItems
        }

        SplitOrderSaveRequest(
            orderId = cardOrderId,
            items = itemsWithRefund,
            packageItems = packageItemsWithRefund,
            retainPrimaryOrder = cardOrderId == primaryOrderId.value
        )
    }
    // Ids still shown on a card are skipped, and duplicates collapse, so each removed order gets
    // exactly one empty request.
    val removedRequests = removedOrderIdSnapshots
        .filter { removedOrderId -> cardSnapshots.none { it.first.orderId == removedOrderId } }
        .distinct()
        .map { removedOrderId ->
            SplitOrderSaveRequest(
                orderId = removedOrderId,
                items = emptyList(),
                packageItems = emptyList(),
                retainPrimaryOrder = false
            )
        }

    val requests = persistedRequests + removedRequests

    // A request counts as active only if at least one item or package is not refund-locked.
    val activeSplitRequests = requests.filter { request ->
        request.items.any { !it.isRefundedSplitLocked() } ||
            request.packageItems.any { !it.isRefundedSplitLocked() }
    }

    // For example, card ids 5 and 0 plus removed id 7 give a count of 2, because id 0 is filtered
    // out.
    val originalOrderCount = (cardSnapshots.map { it.first.orderId }.filter { it > 0L } + removedOrderIdSnapshots)
        .distinct()
        .size
    // Splitting across several existing orders may leave only one order with unlocked items
    val allowSingleActiveSplit = originalOrderCount > 1 && activeSplitRequests.size == 1

    check(activeSplitRequests.size >= 2 || allowSingleActiveSplit) { "请至少拆分为两个订单" }

    // Removed-order requests never retain the primary, so only a card with the primary id passes
    // this check.
    val retainedPrimary = activeSplitRequests.any { it.retainPrimaryOrder }
    check(retainedPrimary) { "原订单至少需要保留一个菜品或套餐" }

    // Inactive requests are passed on too, together with the table name at this moment.
    return OrderUtil.saveSplitOrders(
        deskId,
        tableName.value,
        requests
    )
}
