/*
 * Handles a master's heartbeat demand to rebuild this replica: one snapshot step copies the
 * master's authoritative database, with failed steps logged, and role recovery may follow.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.presence.DeviceHeartbeatAckPayload

internal suspend fun reconcileReplicaSnapshot(
    request: DeviceControlRequestContext,
    roleKey: String,
    validate: () -> Unit,
    masterSn: String,
    acknowledgement: DeviceHeartbeatAckPayload
) {
    // The recovery key joins token, runtime instance id and role key with '|'.
    OrderSyncTaskService.replicaHeartbeatRecovery.recover(
        "${request.token}|${request.runtimeInstanceId}|$roleKey",
        listOf(
            "snapshot" to suspend {
                CoreLogger.i(
                    "OrderSyncTaskService",
                    "主机要求恢复副本 master=$masterSn token=${request.token} ack=$acknowledgement"
                )
                OrderSyncTaskService.copyAuthoritativeDatabaseFromMaster(request, masterSn)
            }
        ),
        validate
    ) { step, error ->
        CoreLogger.e(
            "OrderSyncTaskService",
            "心跳副本恢复失败 step=$step master=$masterSn token=${request.token} ack=$acknowledgement",
            error
        )
    }
    // Checks validity again after recovery, before deciding on role recovery.
    validate()
    // Scheduled only if a snapshot session for this master exists and the manager holds a latest
    // role decision.
    if (OrderSyncTaskService.replicaSnapshotSessionForMaster(request, masterSn) != null) {
        request.manager.latestRoleDecision?.let { OrderSyncTaskService.scheduleRoleRecovery(request.manager, it) }
    }
}
