/*
 * Sends one heartbeat to a peer. The host's presence snapshot, or null on other devices, goes
 * through unchanged to the task service.
 */
package com.selvero.xyxpos.sync.order

import android.content.Context
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncPeer

internal suspend fun peerHeartbeatStep(
    heartbeatRequest: DeviceControlRequestContext,
    context: Context,
    peer: SyncPeer,
    authoritativeOnlineSns: Set<String>?
) {
    OrderSyncTaskService.sendDeviceHeartbeat(
        heartbeatRequest = heartbeatRequest,
        context = context,
        peer = peer,
        authoritativeOnlineSns = authoritativeOnlineSns
    )
}
