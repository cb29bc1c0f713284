/*
 * Logs the latest role decision and passes it to scheduleRoleRecovery once the request is
 * confirmed current; with no decision yet, nothing is logged or scheduled.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext

internal fun OrderSyncTaskService.scheduleHostRoleRecovery(
    request: DeviceControlRequestContext,
    manager: MasterSlaveSyncManager,
) {
    request.requireCurrent()
    val decision = manager.latestRoleDecision ?: return
    CoreLogger.i("OrderSyncTaskService", "isHost recovery after initialization decision=$decision")
    scheduleRoleRecovery(manager, decision)
}
