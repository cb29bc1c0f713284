/*
 * Hands the role decision and control request straight to OrderSyncTaskService to synchronize
 * business data after a role change.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncRoleDecision

internal suspend fun recoverRoleSynchronization(
    decision: SyncRoleDecision,
    request: DeviceControlRequestContext,
) {
    OrderSyncTaskService.synchronizeBusinessDataAfterRoleChange(decision, request)
}
