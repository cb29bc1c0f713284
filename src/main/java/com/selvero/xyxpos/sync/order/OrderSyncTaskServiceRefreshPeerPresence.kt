/*
 * Refreshes presence for the manager's current peers as one sync step.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.MasterSlaveSyncManager

internal suspend fun OrderSyncTaskService.refreshPeerPresenceStep(manager: MasterSlaveSyncManager) {
    manager.refreshDevicePresence(manager.peers)
}
