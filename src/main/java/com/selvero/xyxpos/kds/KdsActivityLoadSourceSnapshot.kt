/*
 * Gathers everything the KDS screen is built from, for one cutoff time and one shop: order rows,
 * their detail rows, goods and package items with kitchen state applied, desk names, held order
 * ids, payment statuses and scan configs. Held orders stay in the returned order list, but the
 * per-order database reads keyed by `orderIds` leave them out.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.KdsStateProjection
import com.selvero.xyxpos.core.data.order.KdsStateStore
import com.selvero.xyxpos.core.data.order.OrderPaymentSummaryPolicy
import com.selvero.xyxpos.core.data.shop.ShopRuntimeConfigManager
import com.selvero.xyxpos.kds.bean.KdsSourceSnapshot
import java.math.BigDecimal

internal suspend fun KdsActivity.loadKdsSourceSnapshot(
    cutoffMillis: Long,
    requestShopId: Long
): KdsSourceSnapshot {
    // Every repository and DAO call below reads the database, so this wait must come first.
    CoreDatabaseManager.awaitInitialized()
    val orders = orderRepository.loadKdsOrderEntities(cutoffMillis)
    val holdOrderIds = orderRepository.getHoldOrderIds()
    // Orders with a null id are dropped here, and so are held orders.
    val orderIds = orders.mapNotNull { it.id }.filterNot(holdOrderIds::contains)
    val searchSummary = orderRepository.loadOrderDeskSearchSummaries(orders, requestShopId)
    // Blank or whitespace-only desk names are dropped, so the map holds only real, trimmed names.
    val orderDeskNameMap = searchSummary.mapNotNull { (orderId, summary) ->
        summary.deskName.trim().takeIf { it.isNotEmpty() }?.let { orderId to it }
    }.toMap()
    val paymentUiMap = CoreDatabaseManager.database.orderPaymentDao()
        .getByOrderIds(orderIds)
        .groupBy { it.orderId }
    // This runs over every order, held ones included, but payment rows were fetched only for
    // `orderIds`, so a held order is summarized against an empty payment list.
    val paymentStatusMap = orders.mapNotNull { order ->
        val orderId = order.id ?: return@mapNotNull null
        // Falls back from pay amount to settle amount to total, then zero; for example, null pay
        // amount with settle amount 12.50 gives 12.50.
        val orderAmount = order.payAmount ?: order.settleAmount ?: order.totalAmount ?: BigDecimal.ZERO
        val payments = paymentUiMap[orderId].orEmpty()
        orderId to OrderPaymentSummaryPolicy.summarize(payments, orderAmount).status
    }.toMap()
    // The kitchen's bumps and roll-backs are state facts over the order rows, read as pickup and kitchen printing do.
    val kdsStates = KdsStateStore.loadForOrders(CoreDatabaseManager.database, requestShopId, orderIds)
    return KdsSourceSnapshot(
        orders,
        CoreDatabaseManager.database.orderInfoDetailDao().getByOrderIds(orderIds, requestShopId),
        KdsStateProjection.goods(orderRepository.loadKdsOrderGoodsItems(orderIds), kdsStates),
        KdsStateProjection.packages(orderRepository.loadKdsOrderPackageItems(orderIds), kdsStates),
        orderDeskNameMap,
        holdOrderIds,
        paymentStatusMap,
        ShopRuntimeConfigManager.scanConfigs()
    )
}
