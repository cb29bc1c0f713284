/*
 * Finishes applying a remote master-data snapshot: the caller's publish step runs first, then the
 * shop advertisement time zone from the envelope is restored if this device receives host
 * advertisements. The restore is best-effort, so non-cancellation failures are logged and the
 * published data stays. An empty AppliedTaskResult is returned in every case where no exception
 * escapes.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.ad.AdvertisementShopTimeZoneStore
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncEnvelope
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncMessage
import java.util.concurrent.CancellationException

/**
 * Lets cancellation escape runCatching instead of being logged as an ordinary failure.
 */
private suspend fun Throwable.rethrowCancellation() {
    if (this is CancellationException) throw this
}

private suspend fun OrderSyncTaskService.restoreRemoteAdvertisementShopTime(
    database: CoreRoomDatabase,
    expectedShopToken: ShopDataScopeToken,
    manager: MasterSlaveSyncManager,
    masterToken: SyncLeaderFenceToken,
    sourceMessage: SyncMessage,
    envelope: MasterDataSyncEnvelope,
) {
    if (!hostAdvertisementReceiver) return
    // There is nothing to restore when the envelope carries no time zone.
    val shopTimeZone = envelope.advertisementShopTimeZone ?: return
    runCatching {
        AdvertisementShopTimeZoneStore.save(
            database = database,
            token = expectedShopToken,
            zone = shopTimeZone,
        ) {
            // The guard passed to the save reuses the same master token, source message, envelope
            // and shop token as the snapshot itself.
            commitRemoteSnapshotWithinVersionBoundaryValidatedMaster(
                manager,
                masterToken,
                sourceMessage,
                envelope,
                expectedShopToken,
            )
        }
    }.onFailure { error ->
        error.rethrowCancellation()
        CoreLogger.e(
            "OrderSyncTaskService",
            "广告时区恢复失败 token=$expectedShopToken zone=$shopTimeZone，保留已发布的广告",
            error,
        )
    }
}

internal suspend fun OrderSyncTaskService.finishRemoteSnapshotCommit(
    publishCommitted: () -> Unit,
    envelope: MasterDataSyncEnvelope,
    database: CoreRoomDatabase,
    expectedShopToken: ShopDataScopeToken,
    manager: MasterSlaveSyncManager,
    masterToken: SyncLeaderFenceToken,
    sourceMessage: SyncMessage,
): OrderSyncTaskService.AppliedTaskResult {
    // Publishing runs before the time-zone restore, so a restore failure cannot undo it.
    publishCommitted()
    restoreRemoteAdvertisementShopTime(
        database = database,
        expectedShopToken = expectedShopToken,
        manager = manager,
        masterToken = masterToken,
        sourceMessage = sourceMessage,
        envelope = envelope,
    )
    return OrderSyncTaskService.AppliedTaskResult()
}
