/*
 * Runs one discovery pass: finds peers, records them, queues presence and membership steps, then
 * reconciles business data security with the recorded peers.
 */
package com.selvero.xyxpos.sync.order

import android.content.Context
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager

internal suspend fun peerDiscoveryStep(
    manager: MasterSlaveSyncManager,
    shopToken: ShopDataScopeToken,
    context: Context
) {
    val discoveredPeers = manager.discoverPeersForRecovery()
    // The peer list returned here, not the raw discovery result, is used by the rest of the step.
    val registeredPeers = OrderSyncTaskService.recordDiscoveredPeers(
        context = context,
        peers = discoveredPeers
    )
    // The steps are lambdas, so presence refresh and membership announcement run only when the
    // scheduler calls them.
    OrderSyncTaskService.scheduleRecoverySteps(
        manager = manager,
        token = shopToken,
        steps = *arrayOf(
            "devicePresence" to {
                devicePresenceStep(
                    manager = manager,
                    discoveredPeers = registeredPeers
                )
            },
            "deviceMembership" to
                { deviceMembershipStep(manager, shopToken) }
        )
    )
    // The request context is taken after the steps are queued and is used for reconciliation
    // tagged "periodic_discovery".
    val discoveryTaskManagerRequest = OrderSyncTaskService.requireControlRequestContext(manager, shopToken)
    OrderSyncTaskService.reconcileLatestBusinessDataSecurity(
        manager = manager,
        peers = registeredPeers,
        reason = "periodic_discovery",
        requestContext = discoveryTaskManagerRequest
    )
}
