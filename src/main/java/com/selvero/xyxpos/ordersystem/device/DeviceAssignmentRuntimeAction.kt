/*
 * Runs the given suspending runtime action directly and returns its snapshot unchanged.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.sync.model.SyncRuntimeSnapshot

internal suspend fun DeviceAssignmentActivity.runRuntimeAction(
    action: suspend () -> SyncRuntimeSnapshot
): SyncRuntimeSnapshot {
    return action()
}
