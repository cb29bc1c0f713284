/*
 * Saves master state through OrderSyncTaskService for a role decision.
 */
package com.selvero.xyxpos.sync.order

import android.content.Context
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncRoleDecision

internal suspend fun saveMasterStateIfPresent(
    context: Context?,
    decision: SyncRoleDecision,
    request: DeviceControlRequestContext,
) {
    // A null context makes this a silent no-op.
    val appContext = context ?: return
    OrderSyncTaskService.saveMasterState(appContext, decision, request)
}
