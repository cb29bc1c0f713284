/*
 * Pairs the local device profile with a list of sync peers.
 */
package com.selvero.xyxpos.sync.model

data class SyncInitResult(
    val localProfile: SyncDeviceProfile,
    val peers: List<SyncPeer>
)
