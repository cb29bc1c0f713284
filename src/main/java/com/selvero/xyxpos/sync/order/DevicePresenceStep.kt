/*
 * Refreshes the manager's device presence from the peer list handed in by the discovery step.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncPeer

internal suspend fun devicePresenceStep(
    manager: MasterSlaveSyncManager,
    discoveredPeers: List<SyncPeer>
) {
    manager.refreshDevicePresence(discoveredPeers)
}
