package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.goods.CURRENT_INVENTORY_SYNC_SCHEMA_VERSION
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.goods.toChangedItem
import com.selvero.xyxpos.core.data.order.KdsStateStore
import com.selvero.xyxpos.core.data.order.OrderCommandPresentationCapture
import com.selvero.xyxpos.core.data.order.OrderMutationReceiptStore
import com.selvero.xyxpos.core.data.order.OrderProcessStore
import com.selvero.xyxpos.core.data.order.OrderReplicaVersionStore
import com.selvero.xyxpos.core.data.order.OrderSyncBundle
import com.selvero.xyxpos.core.data.order.OrderSyncSnapshotCompletenessPolicy
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncMessage
import java.util.concurrent.CancellationException

/**
 * Stores an order snapshot received from the serving master as this device's copy of the order.
 *
 * The snapshot is first offered to the commands waiting for it in memory (memory-first
 * confirmation), then written in one transaction when its revision is not older than the one
 * already received from the same master term; the waiting commands are released as persisted
 * afterwards. Returns false when nothing was stored: the sender is not the serving master, or
 * the snapshot is older than the stored copy.
 */
internal fun OrderSyncTaskService.storeRemoteOrderSnapshot(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    envelope: OrderSyncEnvelope,
    manager: MasterSlaveSyncManager,
    sourceMessage: SyncMessage,
): Boolean {
    val masterToken = manager.currentRoleCoordinatorToken()
    if (masterToken == null || masterToken.leaderSn == currentLocalSn() || sourceMessage.fromSn != masterToken.leaderSn) {
        CoreLogger.w(OrderSyncTaskService.TAG, "订单快照来源不是当前主机，不保存 source=${sourceMessage.fromSn} fence=$masterToken")
        return false
    }
    val validateSource = {
        commitRemoteSnapshotWithinVersionBoundaryValidatedMaster(manager, masterToken, sourceMessage, envelope, token)
    }
    validateSource()
    val authority = manager.requireValidatedRoleCoordinatorAuthority(masterToken, sourceMessage.fromSn)
    check(authority is GoodsInventoryWriteAuthority.ServingMaster && authority.leaderSn == masterToken.leaderSn) {
        "MASTER_UNAVAILABLE authority=$authority fence=$masterToken"
    }
    val bundle = OrderSyncSnapshotCompletenessPolicy.requireComplete(OrderSyncCodec.toBundle(envelope), token.shopId)
    val orderId = requireNotNull(bundle.order.id)
    val revision = bundle.order.revision ?: 0
    OrderCommandPresentationCapture.acceptedFromMaster(database, token, bundle, authority) {
        runCatching(validateSource).isSuccess
    }
    val stored = ShopScopedDatabaseTransaction.run(database, token, validateSource) {
        if (!OrderReplicaVersionStore.accepts(database, token, orderId, revision, authority)) return@run false
        replaceReplicatedOrderRows(database, token, bundle)
        OrderReplicaVersionStore.record(database, token, orderId, revision, authority)
        true
    }
    if (!stored) return false
    OrderCommandPresentationCapture.committed(database, token, bundle, authority)
    if (bundle.inventorySnapshots.isNotEmpty()) {
        try {
            GoodsInventoryManager.applyRemoteSnapshotTarget(
                database,
                bundle.inventorySnapshots.map { it.toChangedItem() },
                CURRENT_INVENTORY_SYNC_SCHEMA_VERSION,
                authority,
                token,
                validateSource,
            )
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // The order copy stays; the stock of its lines follows with the next inventory notice.
            CoreLogger.e(OrderSyncTaskService.TAG, "订单快照库存未能应用 orderId=$orderId token=$token", e)
        }
    }
    return true
}

/** Replaces the stored rows of the bundle's order with the rows the master sent; runs in the caller's transaction. */
private fun replaceReplicatedOrderRows(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    bundle: OrderSyncBundle,
) {
    val shopId = token.shopId
    val orderId = requireNotNull(bundle.order.id)
    val orderDao = database.orderInfoDao()
    // A copy deleted here stays deleted; a replicated row never marks the order for sending back.
    if (orderDao.getIncludingDeleted(orderId, shopId)?.isDeleted == true) return
    if (orderDao.insertRow(bundle.order) == -1L) orderDao.updateRow(bundle.order)
    bundle.deskRecord?.let(database.deskRecordDao()::insert)
    database.deskRecordDao().insertAll(bundle.closedDeskRecords)
    database.orderInfoDetailDao().deleteByOrderId(orderId, shopId)
    database.orderInfoDetailDao().insertAll(bundle.details)
    database.orderGoodsItemDao().deleteByOrderId(orderId, shopId)
    database.orderGoodsItemDao().insertAll(bundle.items)
    database.orderPackageItemDao().deleteByOrderId(orderId, shopId)
    database.orderPackageItemDao().insertAll(bundle.packageItems)
    database.orderPaymentDao().getByOrderId(orderId, shopId).forEach { payment ->
        database.orderPaymentTransactionDao().deleteByPaymentId(payment.id, shopId)
    }
    database.orderPaymentDao().deleteByOrderId(orderId, shopId)
    database.orderPaymentDao().insertAll(bundle.payments)
    database.orderPaymentTransactionDao().insertAll(bundle.paymentTransactions)
    database.orderTaxRecordDao().deleteByOrderId(orderId, shopId)
    database.orderTaxRecordDao().insertAll(bundle.taxRecords)
    database.orderAdditionalRecordDao().deleteByOrderId(orderId, shopId)
    database.orderAdditionalRecordDao().insertAll(bundle.additionalRecords)
    bundle.orderFlowConfig?.let(database.orderFlowConfigDao()::insert)
    bundle.heldOrder?.let(database.holdOrderDao()::insert)
    OrderProcessStore.mergeImported(database, shopId, bundle.processes, bundle.processPersistence)
    OrderMutationReceiptStore.upsertReplicatedInCurrentTransaction(database, token, shopId, bundle.mutationReceipts)
    KdsStateStore.mergeSnapshotInTransaction(database, orderId, bundle.kdsStates, token)
}
