/*
 * Refreshes the presence of one peer.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncPeer

import kotlin.collections.listOf

internal suspend fun refreshPeerPresence(
    manager: MasterSlaveSyncManager,
    peer: SyncPeer
) {
    // The peer is wrapped in a one-element list to fit the manager's list-based refresh.
    manager.refreshDevicePresence(listOf(peer))
}
