/*
 * Discovery from a supplied peer list, with the local device removed by matching sn.
 */
package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.sync.model.SyncDeviceLocation
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncPeer

class StaticSyncLocator(
    private val peersProvider: () -> List<SyncPeer>
) : SyncLocator {
    @Volatile
    override var discoverySucceeded: Boolean? = null
        private set

    override fun discoverPeers(
        localProfile: SyncDeviceProfile,
        localLocation: SyncDeviceLocation
    ): List<SyncPeer> {
        // The flag stays false if the provider throws; it becomes true only after a successful
        // call.
        discoverySucceeded = false
        val peers = peersProvider().filterNot { it.profile.sn == localProfile.sn }
        discoverySucceeded = true
        return peers
    }
}
