/*
 * Binds a manager to a fixed peer list so a later suspend call refreshes presence for just those
 * peers.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncPeer

internal class DevicePresenceRefresh(
    private val activeManager: MasterSlaveSyncManager,
    private val peers: List<SyncPeer>
) {
    suspend fun refresh() {
        activeManager.refreshDevicePresence(peers)
    }
}
