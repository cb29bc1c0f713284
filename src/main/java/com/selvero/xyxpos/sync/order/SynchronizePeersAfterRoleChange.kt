/*
 * After a sync role change, prepares the master role transport and then schedules confirmed
 * synchronization for each business peer, using the peer's sn as its step name. A role key
 * accepted during preparation is written into refreshedRoleKey so the caller can read it
 * afterwards.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.runIndependentSyncSteps
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncRoleDecision
import java.util.concurrent.atomic.AtomicReference

internal suspend fun synchronizePeersAfterRoleChange(
    decision: SyncRoleDecision,
    request: DeviceControlRequestContext,
    validate: () -> Unit,
    refreshedRoleKey: AtomicReference<String?>,
    manager: MasterSlaveSyncManager,
    shopToken: ShopDataScopeToken,
) {
    // Readiness comes back as a Boolean, and the accepted role key arrives only through the set
    // callback, not through the return value.
    val ready = OrderSyncTaskService.prepareMasterRoleTransport(
        decision = decision,
        request = request,
        validate = validate,
        onRoleKeyAccepted = refreshedRoleKey::set,
    )
    // Peers are only scheduled once the master transport is ready.
    if (!ready) return
    // Each peer becomes its own named step, and a failure reaches the failed callback with that
    // peer's sn, which logs it together with the shop token.
    runIndependentSyncSteps(
        steps = manager.getBusinessPeers().map { peer ->
            peer.profile.sn to {
                // validate is checked again inside each step, right before that peer is scheduled,
                // rather than once for all peers.
                validate()
                OrderSyncTaskService.scheduleConfirmedPeerSynchronization(request, peer.profile.sn)
            }
        },
        failed = { sn, cause ->
            CoreLogger.e(
                "OrderSyncTaskService",
                "角色变化后副本恢复调度失败 shopToken=$shopToken sn=$sn",
                cause,
            )
        },
    )
}
