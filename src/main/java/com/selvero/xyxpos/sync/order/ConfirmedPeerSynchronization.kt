/*
 * After a reconnect, resumes failed recovery steps, then synchronizes with the business peer whose
 * profile serial equals sn. If that peer is not yet known, discovery runs once to find it. The
 * request is re-checked before starting, after discovery and before the final sync, so a request
 * that is no longer current does not continue.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import java.util.concurrent.CancellationException

internal suspend fun OrderSyncTaskService.runConfirmedPeerSynchronization(
    request: DeviceControlRequestContext,
    connectionRecovered: Boolean,
    manager: MasterSlaveSyncManager,
    sn: String,
) {
    request.requireCurrent()
    if (connectionRecovered) {
        mutationPublicationRecoveries.values.forEach { recovery ->
            recovery.resumeFailedSteps()
        }
    }
    // Heartbeat, role-convergence and serving-role recoveries resume only when the reconnected
    // peer is the master chosen by the latest role decision; a missing decision skips them.
    if (
        connectionRecovered &&
        manager.latestRoleDecision?.selectedMasterPeer?.profile?.sn == sn
    ) {
        replicaHeartbeatRecovery.resumeFailedSteps()
        roleDataConvergenceRecovery.resumeFailedSteps()
        servingRoleRecovery.resumeFailedSteps()
    }
    val context = applicationContext ?: return
    // A known peer is used directly. Discovery runs only on a miss, its results are recorded, and
    // the lookup is repeated.
    val businessPeer = manager.businessPeers.firstOrNull { peer -> peer.profile.sn == sn }
        ?: try {
            val peers = manager.discoverPeers()
            request.requireCurrent()
            recordDiscoveredPeers(context, peers)
            manager.businessPeers.firstOrNull { peer -> peer.profile.sn == sn }
        } catch (e: CancellationException) {
            // Cancellation must propagate; any other discovery failure just skips the peer.
            throw e
        } catch (e: Throwable) {
            null
        }
    businessPeer ?: return
    request.requireCurrent()
    synchronizeConfirmedPeer(
        request,
        businessPeer,
        context,
        connectionRecovered,
    )
}
