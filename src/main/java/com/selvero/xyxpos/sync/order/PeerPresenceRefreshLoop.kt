/*
 * Runs forever in a coroutine, one round about every 5 s after a first 5 s wait. A round first
 * queues recovery work (business publication recovery, reset cleanup, reset publication and peer
 * discovery) when 15 s have passed since the last attempt. Every round then queues one heartbeat
 * step per business peer. A host builds an online snapshot of itself and its heartbeat-confirmed
 * peers; other devices reset the publisher and send no snapshot.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.reset.BusinessDataResetManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Refreshes peer presence every 5 s; the recovery steps are scheduled at most every 15 s.
internal suspend fun CoroutineScope.peerPresenceRefreshLoop() {
    // Starting at 0 means the first round always runs recovery, since the current time minus 0
    // exceeds 15000.
    var lastRecoveryMillis = 0L
    delay(5000L)
    var managerOrNull = OrderSyncTaskService.ensureManager()
    while (true) {
        // A null manager or a missing application context skips the whole round, heartbeats
        // included, until the next one 5 s later.
        managerOrNull?.let { manager ->
            val context = OrderSyncTaskService.applicationContext ?: return@let
            val currentTimeMillis = System.currentTimeMillis()
            // Example: last attempt at 100000 ms; a round at 110000 gives 10000 and skips
            // recovery, and one at 115000 runs it.
            if (currentTimeMillis - lastRecoveryMillis >= 15000L) {
                OrderSyncTaskService.scheduleInitializedRoleRecovery(manager)
                val shopToken = ShopDataScope.captureTokenOrNull()
                // The timestamp still advances on an early exit, so a missing token or role
                // decision is retried after 15 s, not every round.
                if (shopToken == null) {
                    lastRecoveryMillis = currentTimeMillis
                    return@let
                }
                val roleDecision = manager.getLatestRoleDecision()
                if (roleDecision == null) {
                    lastRecoveryMillis = currentTimeMillis
                    return@let
                }
                val recoverySteps = BusinessPublicationRecovery.steps(
                    token = shopToken,
                    deviceType = roleDecision.localProfile.deviceType
                ).toMutableList()
                // Appended after the publication recovery steps, so discovery comes last in the
                // array handed over.
                recoverySteps += "resetCleanup" to { BusinessDataResetManager.resumePendingCleanup(shopToken) }
                recoverySteps += "resetPublication" to
                    { BusinessDataResetManager.publishPendingNotice(shopToken) }
                recoverySteps += "peerDiscovery" to
                    { peerDiscoveryStep(manager, shopToken, context) }
                OrderSyncTaskService.scheduleRecoverySteps(
                    manager = manager,
                    token = shopToken,
                    steps = *recoverySteps.toTypedArray(),
                    roleDataConvergenceKey = OrderSyncTaskService.roleDataConvergenceKey(roleDecision)
                )
                lastRecoveryMillis = currentTimeMillis
            }
            // This part runs every round, whether or not recovery ran.
            val roleDecision = manager.getLatestRoleDecision() ?: return@let
            val localProfile = roleDecision.localProfile
            val peers = manager.getBusinessPeers()
            OrderSyncTaskService.deviceHeartbeatTracker.retainDevices(peers.mapTo(LinkedHashSet()) { it.profile.sn })
            // Only an isHost value of exactly true counts; null or false take the other branch.
            val authoritativeOnlineSns = if (localProfile.isHost == true) {
                val heartbeatConfirmedSns = OrderSyncTaskService.deviceHeartbeatTracker.communicationConfirmedSns()
                // Example: local "A", peers B and C, confirmed {B} gives {A, B}. Peers are read
                // again here, so the list may differ from peers.
                val candidateSns = buildSet {
                    add(localProfile.sn)
                    manager.getBusinessPeers().asSequence()
                        .map { it.profile.sn }
                        .filterTo(this) { it in heartbeatConfirmedSns }
                }
                // Uses the time taken at the start of the round.
                OrderSyncTaskService.devicePresenceSnapshotPublisher.snapshotForRound(
                    onlineSns = candidateSns,
                    nowMillis = currentTimeMillis
                )
            } else {
                OrderSyncTaskService.devicePresenceSnapshotPublisher.reset()
                null
            }
            // A peer is skipped when no shop token can be captured; each peer gets its own step
            // keyed by its SN.
            peers.forEach { peer ->
                val shopToken = ShopDataScope.captureTokenOrNull() ?: return@forEach
                val heartbeatRequest = OrderSyncTaskService.requireControlRequestContext(manager, shopToken)
                OrderSyncTaskService.scheduleRecoverySteps(
                    manager = manager,
                    token = shopToken,
                    steps = *arrayOf(
                        "heartbeat:${peer.profile.sn}" to
                            {
                                peerHeartbeatStep(
                                    heartbeatRequest = heartbeatRequest,
                                    context = context,
                                    peer = peer,
                                    authoritativeOnlineSns = authoritativeOnlineSns
                                )
                            }
                    )
                )
            }
        }
        // The wait comes after the round's work, so rounds are about 5 s apart plus the time that
        // work takes.
        delay(5000L)
        managerOrNull = OrderSyncTaskService.ensureManager()
    }
}
