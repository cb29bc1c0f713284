/*
 * Turns a backend order's approved detail batches into inventory deltas and applies them against a
 * consumption baseline stored per shop and order. calculate keeps only goods and packages whose
 * detail id is accepted, then computes consumption from them. applyInTransaction diffs that result
 * against the saved baseline, applies only the increases, and then stores the new baseline.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryDelta
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger

internal object BackendOrderInventoryConsumption {
    /**
     * Cancelled, refused or returned orders consume nothing. Otherwise every detail status must
     * map to an approval status, and a null mapping fails requireNotNull. Only PASS details are
     * kept.
     */
    fun acceptedDetailIds(status: String?, details: Map<Long, String?>): Set<Long> {
        val lifecycle = OrderLifecycleStatus.fromStorageValue(status)
        if (lifecycle in setOf(OrderLifecycleStatus.CANCEL, OrderLifecycleStatus.REFUSE, OrderLifecycleStatus.RETURN)) {
            return emptySet()
        }
        return details.mapValues { (_, value) ->
            requireNotNull(OrderApprovalStatus.fromValue(value)) {
                "库存消费批次状态无效 status=$value"
            }
        }.filterValues { it == OrderApprovalStatus.PASS }.keys
    }

    fun calculate(
        database: CoreRoomDatabase,
        order: OrderInfoEntity?,
        details: Map<Long, String?>,
        goods: List<OrderGoodsItemEntity>,
        packages: List<OrderPackageItemEntity>,
        token: ShopDataScopeToken,
    ): List<GoodsInventoryDelta> {
        // A missing order yields no consumption.
        order ?: return emptyList()
        val accepted = acceptedDetailIds(order.orderStatus, details)
        return LocalTableOrderRepository(databaseProvider = { database }).calculateInventoryConsumption(
            goods.filter { it.detailId in accepted },
            packages.filter { it.detailId in accepted },
            token,
        )
    }

    fun applyInTransaction(
        database: CoreRoomDatabase,
        orderId: Long,
        consumption: List<GoodsInventoryDelta>,
        token: ShopDataScopeToken,
        authority: GoodsInventoryWriteAuthority,
    ) {
        // With no stored record the baseline is empty, so the first projection treats all
        // consumption as new.
        val previous = OrderInventoryConsumptionStore.read(database, token.shopId, orderId)
            ?.let { OrderInventoryConsumptionStore.decode(it, token.shopId, orderId) }
            .orEmpty()
        val adjustments = OrderInventoryConsumptionStore.difference(previous, consumption)
        // Reductions are only logged and never restocked, because the backend supplies no return
        // facts.
        val reductions = adjustments.filter { it.count.signum() < 0 }
        if (reductions.isNotEmpty()) {
            CoreLogger.i(
                "OrderInventoryConsumption",
                "后台消费数量减少但未提供返库事实，保存订单及消费基线、不推断库存回补 " +
                    "shopId=${token.shopId} orderId=$orderId " +
                    "previous=$previous consumption=$consumption reductions=$reductions",
            )
        }
        GoodsInventoryManager.applyDeltas(
            database = database,
            requests = adjustments.filter { it.count.signum() > 0 },
            traceSource = "backend_order_projection",
            expectedShopToken = token,
            expectedWriteAuthority = authority,
        )
        // The full new consumption becomes the baseline even when reductions were skipped, so the
        // next diff starts from it.
        OrderInventoryConsumptionStore.saveInTransaction(database, token.shopId, orderId, consumption)
    }
}
