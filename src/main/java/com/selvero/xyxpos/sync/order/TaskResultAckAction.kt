/*
 * Binds a failure result to its sync message, so that invoking it sends the task-result
 * acknowledgement through OrderSyncTaskService.sendTaskResultAck without suspending.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.task.SyncDataTaskResult

internal class TaskResultAckAction(
    private val manager: MasterSlaveSyncManager,
    private val message: SyncMessage,
    private val failureResult: SyncDataTaskResult,
) {
    operator fun invoke() {
        OrderSyncTaskService.sendTaskResultAck(manager, message, failureResult)
    }
}
