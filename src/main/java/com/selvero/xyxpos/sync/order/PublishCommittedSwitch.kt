/*
 * Publishes a committed fence token as the new master through the manager, and passes an origin
 * check that stops on coroutine cancellation and requires the committed request to still be
 * current. If the manager reports any peer as failed, the call throws.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun publishCommittedSwitch(
    manager: MasterSlaveSyncManager,
    committed: SyncLeaderFenceToken,
    committedRequest: DeviceControlRequestContext
) {
    // Captured here so the validateOrigin lambda can check whether this coroutine has been
    // cancelled.
    val context = coroutineContext
    val failedPeers = manager.publishMasterSwitch(
        committed,
        validateOrigin = {
            context.ensureActive()
            committedRequest.requireCurrent()
        }
    )
    // check throws IllegalStateException, and the message includes the committed token.
    check(failedPeers.isEmpty()) {
        "切主通知部分未送达 committed=$committed"
    }
}
