/*
 * Handles the local logical deletion of voided orders, using a key-value row as the marker that an
 * order is deleted. The read methods check the shop scope and look up marker rows, decoding them
 * through OrderVoidRecordCodec. The local and remote write paths both need an open transaction and
 * an unchanged scope token, and both end in persistDeletion. persistDeletion writes the marker and
 * marks the order, its audit snapshots and its approval continuations deleted together.
 * clearReplicatedDeletionInCurrentTransaction removes only the marker row.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger

object OrderVoidStore {

    private fun key(shopId: Long, orderId: Long): String =
        OrderVoidRecordCodec.key(shopId, orderId)

    fun isDeleted(
        database: CoreRoomDatabase,
        shopId: Long,
        orderId: Long
    ): Boolean {
        ShopDataScope.requireUnchanged(shopId)
        // Any row under the key counts as deleted, and its content is not decoded here.
        return database.coreKeyValueDao().getByKey(key(shopId, orderId)) != null
    }

    fun loadBundle(
        database: CoreRoomDatabase,
        shopId: Long,
        orderId: Long
    ): OrderSyncBundle? = loadBundles(database, shopId, listOf(orderId))[orderId]

    fun loadBundles(
        database: CoreRoomDatabase,
        shopId: Long,
        orderIds: List<Long>
    ): Map<Long, OrderSyncBundle> {
        ShopDataScope.requireUnchanged(shopId)
        if (orderIds.isEmpty()) return emptyMap()
        // Keys are queried in batches of 300, so 650 ids make three queries of 300, 300 and 50.
        // Ids with no row are absent from the result.
        val rows = orderIds.chunked(300).flatMap { ids ->
            database.coreKeyValueDao().getByKeys(ids.map { key(shopId, it) })
        }
        return OrderVoidRecordCodec.decodeAll(shopId, rows)
    }

    fun deleteLocallyInCurrentTransaction(
        database: CoreRoomDatabase,
        orderId: Long,
        token: ShopDataScopeToken
    ): Boolean {
        // Throws IllegalStateException outside a transaction, so the marker and the status updates
        // commit or roll back together.
        check(database.inTransaction())
        ShopDataScope.requireUnchanged(token)
        val order = database.orderInfoDao().getByIdForShop(orderId, token.shopId)
            ?: return false
        // A missing, non-void, retained or unconfirmed order returns false with nothing changed.
        if (order.orderStatus != OrderLifecycleStatus.VOID.storageValue) return false
        if (RetainedOrderVoidStore.contains(database, token.shopId, orderId)) return false
        // singleOrNull gives null when there are zero or several acknowledgements.
        val confirmation = database.orderProcessPersistenceDao()
            .getBackendAcknowledgements(token.shopId, listOf(orderId))
            .singleOrNull()
        // Deletion goes ahead only when a time comes back; null returns false and leaves the order
        // as it is.
        val confirmedAt =
            confirmedVoidDeletionTime(token.shopId, orderId, order.revision, confirmation)
                ?: return false
        database.orderInfoDao().markSyncRequired(order)
        persistDeletion(database, order, confirmedAt)
        return true
    }

    fun applyRemoteInCurrentTransaction(
        database: CoreRoomDatabase,
        bundle: OrderSyncBundle,
        token: ShopDataScopeToken
    ): Boolean {
        check(database.inTransaction())
        ShopDataScope.requireUnchanged(token)
        val order = bundle.order
        val orderId = requireNotNull(order.id)
        // A remote bundle must be void and belong to the token's shop.
        require(order.deptId == token.shopId && order.orderStatus == "VOID")
        require(
            !bundle.retainedVoid,
            { "后台作废完整订单不能进入合并空子单删除流程" }
        )
        // Stores false for this order in the retained-void store, which matches the check that the
        // bundle is not a retained void.
        RetainedOrderVoidStore.saveInCurrentTransaction(
            database,
            token,
            orderId,
            false
        )
        // Only bundles with no items, package items or payments may be applied.
        require(
            bundle.items.isEmpty() &&
                bundle.packageItems.isEmpty() &&
                bundle.payments.isEmpty()
        )
        // The acknowledgement must match shop, order and revision, with a null revision taken as
        // 0. Several matches give null, just as none does.
        val confirmation = bundle.processPersistence.backendAcknowledgements
            .singleOrNull { ack ->
                ack.deptId == token.shopId &&
                    ack.orderId == orderId &&
                    ack.revision == (order.revision ?: 0).toLong()
            }
        // The order is inserted and true is returned even when no deletion time results.
        database.orderInfoDao().insert(order)
        confirmedVoidDeletionTime(
            token.shopId,
            orderId,
            order.revision,
            confirmation
        )?.let { confirmedAt ->
            persistDeletion(database, order, confirmedAt)
        }
        return true
    }

    internal fun clearReplicatedDeletionInCurrentTransaction(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        orderId: Long
    ) {
        check(database.inTransaction())
        // This path checks the published binding instead of requireUnchanged.
        ShopDataScope.requirePublishedBinding(token)
        database.coreKeyValueDao().deleteByKey(key(token.shopId, orderId))
    }

    private fun persistDeletion(
        database: CoreRoomDatabase,
        order: OrderInfoEntity,
        confirmedAtMillis: Long
    ) {
        val orderId = requireNotNull(order.id)
        val shopId = requireNotNull(order.deptId)
        database.coreKeyValueDao().insertOrReplace(
            CoreKeyValueEntity(
                key = key(shopId, orderId),
                value = JSONObject().apply {
                    // reported is true only for a positive time. A time of 0 stores reported false
                    // and passes 0 to markDeleted.
                    this["order"] = order.copy(reported = confirmedAtMillis > 0L)
                    this["confirmedAtMillis"] = confirmedAtMillis
                }.toJSONString()
            )
        )
        database.orderInfoDao().markDeleted(
            orderId,
            shopId,
            confirmedAtMillis
        )
        // Audit snapshots and approval continuations of the same order and shop are marked deleted
        // in the same transaction.
        database.orderAuditRequestSnapshotDao().markDeletedByOrderIds(
            listOf(orderId),
            shopId
        )
        database.orderApprovalContinuationDao().markDeletedByOrderIds(
            listOf(orderId),
            shopId
        )
        CoreLogger.i(
            "OrderVoid",
            "作废订单已逻辑删除 shopId=$shopId orderId=$orderId " +
                "revision=${order.revision} backendConfirmed=${confirmedAtMillis > 0L}"
        )
    }

}
