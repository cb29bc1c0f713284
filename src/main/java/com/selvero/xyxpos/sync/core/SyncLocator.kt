/*
 * Peer discovery contract; only discoverPeers must be implemented, while the other members default
 * to null.
 */
package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.sync.model.SyncDeviceLocation
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncPeer

interface SyncLocator {
    fun discoverPeers(
        localProfile: SyncDeviceProfile,
        localLocation: SyncDeviceLocation
    ): List<SyncPeer>

    /**
     * The default returns null, meaning no confirmed source.
     */
    fun confirmCredentialSource(
        localProfile: SyncDeviceProfile,
        localLocation: SyncDeviceLocation,
        source: SyncPeer
    ): SyncPeer? = null

    /**
     * null by default, which leaves the outcome of discovery unknown.
     */
    val discoverySucceeded: Boolean?
        get() = null
}
