/*
 * Writes an order detail row and marks the detail's audit request snapshot as deleted, stamped
 * with the current time. Both writes run in one shop-scoped transaction whose origin check is an
 * OrderAuditStatusChangedInnerValidator. Only after that block returns does it retire the audit
 * request relay for the same detail and order.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.message.BusinessMessage

/** 在同一个店铺作用域事务中写入订单详情，并保留审核请求快照的删除墓碑。 */
internal class OrderAuditStatusChangedTransaction(
    private val db: CoreRoomDatabase,
    private val token: ShopDataScopeToken,
    private val detailId: Long,
    private val orderId: Long,
    private val manager: MasterSlaveSyncManager,
    private val message: BusinessMessage,
    private val detail: OrderInfoDetailEntity
) {
    fun execute() {
        // If run throws, execute leaves before the relay retirement, so the relay is retired only
        // after the writes succeed.
        ShopScopedDatabaseTransaction.run(
            database = db,
            token = token,
            validateOrigin = OrderAuditStatusChangedInnerValidator(manager, token, message)
        ) { insertDetailAndRetainDeletion(db, detail, detailId, token, orderId) }
        // 事务提交后再退场对应的审核请求中继。
        OrderSyncTaskService.retireStaleOrderAuditRequestRelay(db, token, token.shopId, detailId, orderId)
    }

    private fun insertDetailAndRetainDeletion(
        database: CoreRoomDatabase,
        entity: OrderInfoDetailEntity,
        detailId: Long,
        token: ShopDataScopeToken,
        orderId: Long
    ) {
        // The insert comes first, and the tombstone is then kept for the same detail, shop and
        // order. Both writes run inside the one transaction block.
        database.orderInfoDetailDao().insert(entity)
        database.orderAuditRequestSnapshotDao().retainDeletion(
            detailId = detailId,
            shopId = token.shopId,
            orderId = orderId,
            deletedAt = System.currentTimeMillis()
        )
    }
}
