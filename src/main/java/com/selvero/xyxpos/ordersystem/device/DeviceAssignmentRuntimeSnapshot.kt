/*
 * Loads the current sync runtime snapshot from OrderSyncTaskService, passing the activity itself
 * as the argument.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.sync.model.SyncRuntimeSnapshot
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

internal suspend fun DeviceAssignmentActivity.refreshRuntimeSnapshot(): SyncRuntimeSnapshot {
    return OrderSyncTaskService.loadRuntimeSnapshot(this)
}
