/*
 * Removes a staff login session from the local registry when it is ready, then dispatches the
 * removal as a business message.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.staff.StaffLoginSessionRegistry
import com.selvero.xyxpos.core.log.CoreLogger

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

internal suspend fun OrderSyncTaskService.removeStaffLoginSession(
    staffId: Long,
    sessionId: String,
    sn: String,
    removedAtMillis: Long,
    reason: String
) {
    // Non-positive staff ids and blank session ids or serial numbers are ignored silently.
    if (staffId <= 0L || sessionId.isBlank() || sn.isBlank()) return
    if (ensureStaffSessionRegistryReady()) {
        runCatching {
            StaffLoginSessionRegistry.remove(
                sn = sn,
                expectedSessionId = sessionId,
                removedAtMillis = removedAtMillis
            )
        }.onFailure {
            // Cancellation is rethrown; other registry failures are logged and dispatch still
            // runs.
            if (it is CancellationException) throw it
            CoreLogger.e("OrderSyncTaskService", "staff session registry remove failed", it)
        }
    }
    // The launched dispatch is not awaited, so this returns before sending.
    scope.launch {
        removeStaffLoginSessionDispatch(staffId, sessionId, sn, reason, removedAtMillis)
    }
}
