/*
 * Forwards a task-complete sync message and its completion data to OrderSyncTaskService, which
 * handles it inside a trace.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.task.SyncDataTaskComplete

internal suspend fun handleTaskCompleteBlock(
    manager: MasterSlaveSyncManager,
    expectedShopToken: ShopDataScopeToken,
    message: SyncMessage,
    complete: SyncDataTaskComplete
) {
    // Adds no checks or state; all arguments pass through unchanged.
    OrderSyncTaskService.handleTaskCompleteWithinTrace(
        manager = manager,
        expectedShopToken = expectedShopToken,
        message = message,
        complete = complete
    )
}
