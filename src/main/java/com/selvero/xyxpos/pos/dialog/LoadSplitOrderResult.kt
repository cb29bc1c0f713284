/*
 * Builds the starting data for a split-order dialog from one order's related-order group: one card
 * per related order with its goods and package items, an allocation snapshot of those cards, a
 * display name and the refund-locked items kept aside. It fails with an error if the order is not
 * in its group or cannot be split, and it checks both before loading any items.
 */
package com.selvero.xyxpos.pos.dialog

import com.selvero.xyxpos.core.data.order.isRefundedSplitLocked
import com.selvero.xyxpos.core.util.DeskInfoUtil
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.pos.bean.order.SplitOrderCardData
import com.selvero.xyxpos.pos.bean.order.captureSplitOrderAllocation

internal suspend fun loadSplitOrderResult(
    deskId: Long?,
    orderId: Long,
    takeawayLabel: String,
): SplitOrderLoadResult {
    // A null or non-positive desk id skips the desk lookup, so the table name comes from the
    // order's take number instead.
    val deskEntity = deskId
        ?.takeIf { it > 0L }
        ?.let { DeskInfoUtil.loadDeskInfoSnapshotBlocking(it) }

    val relatedOrders = OrderUtil.loadRelatedOrders(orderId)
    if (relatedOrders.none { it.id == orderId }) {
        error("当前订单不在可拆订单组中")
    }
    if (!OrderUtil.canSplitOrder(orderId)) {
        error("当前订单已支付或状态不支持拆单")
    }

    val relatedOrderIds = relatedOrders.mapNotNull { it.id }
    val allGoodsItems = OrderUtil.loadOrderGoodsItems(relatedOrderIds)
    val allPackageItems = OrderUtil.loadOrderPackageItems(relatedOrderIds)
    val lockedRefundedGoodsItems = allGoodsItems.filter { it.isRefundedSplitLocked() }
    val lockedRefundedPackageItems = allPackageItems.filter { it.isRefundedSplitLocked() }
    // Only items not locked by a refund are distributed onto the cards
    val goodsByOrderId = allGoodsItems
        .filterNot { it.isRefundedSplitLocked() }
        .groupBy { it.orderId }
    val packagesByOrderId = allPackageItems
        .filterNot { it.isRefundedSplitLocked() }
        .groupBy { it.orderId }

    // The first related order is the primary order, and card sorts follow the same list order
    // starting at 1, so for orders [A, B] card A gets sort 1 and is primary.
    val mainOrderId = relatedOrders.firstOrNull()?.id ?: error("拆单主订单不存在")
    // An order with a null id gets no card but still uses up its index, so sort numbers can skip
    // values.
    val cardList = relatedOrders.mapIndexedNotNull { index, order ->
        val orderIdValue = order.id ?: return@mapIndexedNotNull null
        SplitOrderCardData(
            sort = index + 1,
            orderId = orderIdValue,
            dishes = goodsByOrderId[orderIdValue].orEmpty().toMutableList(),
            packageItems = packagesByOrderId[orderIdValue].orEmpty().toMutableList(),
        )
    }
    val sourceOrder = relatedOrders.first { it.id == orderId }
    // The desk name wins; a missing or blank take number falls back to takeawayLabel.
    val tableName = deskEntity?.name ?: sourceOrder.takeNo.orEmpty().ifBlank { takeawayLabel }
    val allocationSnapshot = captureSplitOrderAllocation(cardList)

    return SplitOrderLoadResult(
        tableName = tableName,
        cards = cardList,
        allocation = allocationSnapshot,
        primaryOrderId = mainOrderId,
        refundedItems = lockedRefundedGoodsItems,
        refundedPackageItems = lockedRefundedPackageItems,
    )
}
