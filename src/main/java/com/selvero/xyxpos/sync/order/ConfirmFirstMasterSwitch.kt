/*
 * Confirms a first master proposal built from the fence token's shopId, leaderSn and epoch through
 * SyncLocalConfigStore. It throws when the store returns false.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncMasterState
import com.selvero.xyxpos.sync.storage.SyncLocalConfigStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.confirmFirstMasterSwitch(
    masterSwitch: SyncLeaderFenceToken,
    requestContext: DeviceControlRequestContext,
) {
    val context = coroutineContext
    val confirmed = SyncLocalConfigStore(checkNotNull(OrderSyncTaskService.applicationContext)).confirmFirstMasterProposal(
        SyncMasterState(masterSwitch.shopId, masterSwitch.leaderSn, masterSwitch.epoch),
    ) {
        // The guard throws if the coroutine is no longer active, the request is no longer current,
        // or the read master fence differs from masterSwitch.
        context.ensureActive()
        requestContext.requireCurrent()
        check(requestContext.readMasterFence() == masterSwitch)
    }
    check(confirmed) {
        "MASTER_CONFIRMATION_PERSIST_FAILED fence=$masterSwitch"
    }
}
