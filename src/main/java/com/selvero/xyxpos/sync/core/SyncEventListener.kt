/*
 * Sync event callbacks whose methods all default to no-ops, so implementers override only the
 * events they need.
 */
package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.model.SyncRoleDecision

interface SyncEventListener {
    fun onPeerDiscovered(peer: SyncPeer) {}
    fun onDevicePresenceChanged(sn: String, online: Boolean) {}
    fun onDeviceMembershipReceived(message: SyncMessage) {}
    fun onPeerShopObserved(localShopId: Long, peer: SyncPeer) {}
    fun onRoleDecisionChanged(decision: SyncRoleDecision) {}
    fun onBusinessCredentialsRejected(peer: SyncPeer) {}
    fun onError(throwable: Throwable) {}
    /**
     * The default delivery has no check and an empty consume action, so deliver does nothing.
     */
    fun prepareMessageDelivery(message: SyncMessage): SyncIncomingMessageDelivery =
        SyncIncomingMessageDelivery {}
}
