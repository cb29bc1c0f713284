/*
 * Decides whether approval may write inventory locally and, inside the approval transaction, moves
 * stock by the change in an order's computed consumption. captureAuthority returns an authority
 * only in LOCAL_AUTHORITY mode with an authority that is not Unavailable; applyInTransaction does
 * nothing when given null. Otherwise it recomputes consumption from current detail statuses,
 * compares it to a baseline, applies the delta and stores the result as the next baseline.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

object OrderApprovalInventoryCommit {
    fun captureAuthority(token: ShopDataScopeToken): GoodsInventoryWriteAuthority? {
        val mode = OrderSyncBridge.resolveOrderMutationAuthority(token)
        val authority = GoodsInventoryWriteAuthorityRegistry.currentAuthority(token.shopId)
        return if (
            mode == OrderMutationAuthorityMode.LOCAL_AUTHORITY &&
            authority !is GoodsInventoryWriteAuthority.Unavailable
        ) {
            authority
        } else {
            null
        }
    }

    fun applyInTransaction(
        db: CoreRoomDatabase,
        beforeDetail: OrderInfoDetailEntity,
        token: ShopDataScopeToken,
        authority: GoodsInventoryWriteAuthority?,
    ) {
        authority ?: return
        // Deltas and the saved consumption must commit or roll back together, so a call outside a
        // transaction throws.
        check(db.inTransaction())
        val orderId = requireNotNull(beforeDetail.orderId)
        // Throwing here rolls back the whole approval.
        val parent = requireNotNull(db.orderInfoDao().getByIdForShop(orderId, token.shopId)) {
            "审核库存缺少原父单，回滚本次审核以保留恢复责任 orderId=$orderId detail=$beforeDetail token=$token"
        }
        val items = db.orderGoodsItemDao().getByOrderId(orderId, token.shopId)
        val packages = db.orderPackageItemDao().getByOrderId(orderId, token.shopId)
        val details = db.orderInfoDetailDao().getByOrderId(orderId, token.shopId)
        val status = details.associate { requireNotNull(it.id) to it.approveStatus }
        val after = BackendOrderInventoryConsumption.calculate(db, parent, status, items, packages, token)
        // With no stored record, the baseline is recalculated with this detail's pre-approval
        // status replacing its current entry, e.g. detail 7 now approved, before pending.
        val prior = OrderInventoryConsumptionStore.read(db, token.shopId, orderId)
            ?.let { OrderInventoryConsumptionStore.decode(it, token.shopId, orderId) }
            ?: BackendOrderInventoryConsumption.calculate(
                db,
                parent,
                status + (requireNotNull(beforeDetail.id) to beforeDetail.approveStatus),
                items,
                packages,
                token,
            )
        // Only the difference between baseline and new consumption is written, under the same
        // token and authority.
        GoodsInventoryManager.applyDeltas(
            db,
            OrderInventoryConsumptionStore.difference(prior, after),
            traceSource = "approval_pass",
            expectedShopToken = token,
            expectedWriteAuthority = authority,
        )
        // Becomes the baseline for the next approval of this order.
        OrderInventoryConsumptionStore.saveInTransaction(db, token.shopId, orderId, after)
    }
}
