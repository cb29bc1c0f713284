/*
 * Recomputes the due amount of cancelled orders of the current shop whose recorded actual and
 * coupon amounts are both zero. The in-memory order list is filtered first. The rest runs on the
 * IO dispatcher in id chunks: the detail DAO narrows each chunk to candidate ids, and orders with
 * mapped payment history are dropped. The remaining orders have their details, goods, packages,
 * additional records and desk records loaded in bulk, then passed to
 * OrderUtil.resolveExcludedItemPricingCorrection. The shop scope token is checked before, inside
 * and after the IO block, and results are keyed by order id.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.order.OrderAdditionalRecordEntity
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.order.OrderPaymentEntity
import com.selvero.xyxpos.core.data.order.OrderPaymentHistoryMapper
import com.selvero.xyxpos.core.data.order.recordedSettlementDiscount
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.OrderUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.math.BigDecimal
import java.util.concurrent.CancellationException

/**
 * 为本店实收与优惠均为零的撤单重新计算应付金额，仅处理没有支付记录的订单。
 */
internal suspend fun loadHistoricalCancellationAmounts(
    orders: List<OrderInfoEntity>,
    token: ShopDataScopeToken,
): Map<Long, BigDecimal> {
    ShopDataScope.requireUnchanged(token)
    val shopId = token.shopId
    val orderById = orders.mapNotNull { order ->
        val id = order.id ?: return@mapNotNull null
        // Orders belonging to another shop, or whose stored status does not map to CANCEL, are
        // skipped.
        if (order.deptId != shopId || OrderLifecycleStatus.fromStorageValue(order.orderStatus) != OrderLifecycleStatus.CANCEL) {
            return@mapNotNull null
        }
        // A null amount counts as zero, and any nonzero sign excludes the order; e.g. actualAmount
        // 0.00 passes because its signum is 0, while -1.00 does not.
        if ((order.actualAmount?.signum() ?: 0) != 0 || (order.couponAmount?.signum() ?: 0) != 0) {
            return@mapNotNull null
        }
        id to order
    }.toMap()
    // With nothing left after filtering, it returns without switching dispatchers or touching the
    // database.
    if (orderById.isEmpty()) return emptyMap()

    return withContext(Dispatchers.IO) {
        ShopDataScope.requireUnchanged(token)
        val database = CoreDatabaseManager.database
        // Results from every chunk go into this one map, which is checked against the token again
        // before it is returned.
        buildMap {
            // Ids are queried in groups of at most 250; e.g. 600 ids give chunks of 250, 250 and
            // 100.
            orderById.keys.chunked(250).forEach { idChunk ->
                val candidateIds = database.orderInfoDetailDao()
                    .getCancellationPricingCandidateIds(orderIds = idChunk, shopId = shopId)
                if (candidateIds.isEmpty()) return@forEach

                val paymentsByOrderId = database.orderPaymentDao()
                    .getByOrderIds(orderIds = candidateIds, shopId = shopId)
                    .groupBy(OrderPaymentEntity::orderId)
                // An order counts as paid when the mapper yields any history entry; orders with no
                // payment rows still go through the mapper with an empty list.
                val unpaidOrderIds = candidateIds.filterNot { orderId ->
                    OrderPaymentHistoryMapper.map(
                        payments = paymentsByOrderId[orderId].orEmpty(),
                        orderId = orderId,
                        shopId = shopId,
                    ).isNotEmpty()
                }
                if (unpaidOrderIds.isEmpty()) return@forEach

                val detailsByOrderId = database.orderInfoDetailDao()
                    .getByOrderIds(orderIds = unpaidOrderIds, shopId = shopId)
                    .groupBy(OrderInfoDetailEntity::orderId)
                val goodsByOrderId = database.orderGoodsItemDao()
                    .getByOrderIds(orderIds = unpaidOrderIds, shopId = shopId)
                    .groupBy(OrderGoodsItemEntity::orderId)
                val packagesByOrderId = database.orderPackageItemDao()
                    .getByOrderIds(orderIds = unpaidOrderIds, shopId = shopId)
                    .groupBy(OrderPackageItemEntity::orderId)
                val additionalRecordsByOrderId = database.orderAdditionalRecordDao()
                    .getByOrderIds(orderIds = unpaidOrderIds, shopId = shopId)
                    .groupBy(OrderAdditionalRecordEntity::orderId)
                // Orders without a desk record id add nothing here, and distinct keeps a desk
                // record shared by several orders from being requested twice.
                val deskRecordIds = unpaidOrderIds.mapNotNull { orderId ->
                    orderById[orderId]?.deskRecordId
                }.distinct()
                val deskRecordsById = if (deskRecordIds.isEmpty()) {
                    emptyMap()
                } else {
                    database.deskRecordDao()
                        .getByIds(recordIds = deskRecordIds, shopId = shopId)
                        .associateBy(DeskRecordEntity::id)
                }

                unpaidOrderIds.forEach { orderId ->
                    val order = orderById.getValue(orderId)
                    val summary = try {
                        // The diner count is null when the order has no desk record or the record
                        // was not returned for this shop.
                        OrderUtil.resolveExcludedItemPricingCorrection(
                            order = order,
                            goodsItems = goodsByOrderId[orderId].orEmpty(),
                            packageItems = packagesByOrderId[orderId].orEmpty(),
                            details = detailsByOrderId[orderId].orEmpty(),
                            dinerCount = deskRecordsById[order.deskRecordId]?.dinerNumber,
                            discount = order.recordedSettlementDiscount(),
                            additionalRecords = additionalRecordsByOrderId[orderId].orEmpty(),
                            previewOpenOrder = false,
                        )
                    } catch (throwable: Throwable) {
                        // Coroutine cancellation is rethrown so the caller's cancellation still
                        // takes effect; any other failure is logged and affects only this order.
                        if (throwable is CancellationException) throw throwable
                        CoreLogger.e(
                            tag = "StoreOrderPricing",
                            message = "撤单历史计价复核失败 shopId=$shopId orderId=$orderId",
                            throwable = throwable,
                        )
                        null
                    }
                    // An order whose correction failed is left out of the map rather than given a
                    // zero amount.
                    if (summary != null) put(orderId, summary.totalDueAmount)
                }
            }
        }.also { ShopDataScope.requireUnchanged(token) }
    }
}
