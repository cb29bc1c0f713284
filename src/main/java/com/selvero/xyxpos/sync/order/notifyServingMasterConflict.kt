/*
 * Fires the serving-master conflict listener when the latest role decision's local profile and the
 * peer's profile call for backend host reconciliation.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncPeer

internal fun notifyServingMasterConflict(manager: MasterSlaveSyncManager, peer: SyncPeer) {
    // With no role decision yet, nothing is compared and no listener fires.
    val localProfile = manager.latestRoleDecision?.localProfile ?: return
    if (shouldReconcileBackendHostForPeer(localProfile, peer.profile)) {
        OrderSyncBridge.servingMasterConflictListener?.invoke()
    }
}
