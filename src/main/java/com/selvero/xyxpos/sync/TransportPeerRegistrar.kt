/*
 * Peer callback that forwards every discovered SyncPeer directly to
 * registerTransportDiscoveredPeer.
 */
package com.selvero.xyxpos.sync

import com.selvero.xyxpos.sync.model.SyncPeer

private class TransportPeerRegistrar(
    private val manager: MasterSlaveSyncManager
) : (SyncPeer) -> Unit {
    override fun invoke(peer: SyncPeer) {
        manager.registerTransportDiscoveredPeer(peer)
    }
}
