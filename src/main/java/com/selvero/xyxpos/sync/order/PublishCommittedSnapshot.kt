/*
 * Forwards a decoded remote snapshot to
 * OrderSyncTaskService.commitRemoteSnapshotWithinVersionBoundary, passing every argument through
 * unchanged and returning that call's result.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncEnvelope
import com.selvero.xyxpos.sync.model.SyncMessage

/**
 * Unlike the apply-task forwarder, this one also takes a decoded master data envelope. It passes
 * both the master data envelope and the order envelope on, either of which may be null.
 */
internal suspend fun publishCommittedSnapshot(
    database: CoreRoomDatabase,
    expectedShopToken: ShopDataScopeToken,
    content: String,
    taskType: String,
    sourceMessage: SyncMessage,
    syncInboxEventId: String,
    syncInboxLeaseReceivedAtMillis: Long?,
    decodedMasterDataEnvelope: MasterDataSyncEnvelope?,
    decodedOrderEnvelope: OrderSyncEnvelope?
) = OrderSyncTaskService.commitRemoteSnapshotWithinVersionBoundary(
    database = database,
    expectedShopToken = expectedShopToken,
    content = content,
    taskType = taskType,
    sourceMessage = sourceMessage,
    syncInboxEventId = syncInboxEventId,
    syncInboxLeaseReceivedAtMillis = syncInboxLeaseReceivedAtMillis,
    decodedMasterDataEnvelope = decodedMasterDataEnvelope,
    decodedOrderEnvelope = decodedOrderEnvelope
)
