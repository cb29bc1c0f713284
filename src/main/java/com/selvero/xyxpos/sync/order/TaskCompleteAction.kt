/*
 * Wraps a task-complete message as a suspending action. It forwards the manager, the receiving
 * shop-scope token, the sync message and the completion payload unchanged to
 * OrderSyncTaskService.handleTaskComplete.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.task.SyncDataTaskComplete

internal class TaskCompleteAction(
    private val manager: MasterSlaveSyncManager,
    private val receiveToken: ShopDataScopeToken,
    private val message: SyncMessage,
    private val complete: SyncDataTaskComplete,
) {
    suspend operator fun invoke() {
        OrderSyncTaskService.handleTaskComplete(manager, receiveToken, message, complete)
    }
}
