/*
 * Syncs staff sessions with the business peer whose serial equals sn, but only while the given
 * manager is still the one held by the service.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext

internal suspend fun syncConfirmedPeerStaffSessions(
    request: DeviceControlRequestContext,
    manager: MasterSlaveSyncManager,
    sn: String,
) {
    request.requireCurrent()
    // The identity check means a replaced manager does nothing, and when no peer has this serial,
    // no sync runs.
    if (OrderSyncTaskService.syncManager === manager) {
        manager.businessPeers
            .firstOrNull { it.profile.sn == sn }
            ?.let { peer -> OrderSyncTaskService.synchronizeStaffSessionsWithPeer(manager, peer) }
    }
}
