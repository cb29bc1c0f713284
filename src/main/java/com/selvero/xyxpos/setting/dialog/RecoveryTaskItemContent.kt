/*
 * Draws one row of the recovery task list from an index into items. The row is flagged as retrying
 * or deleting only when the running operation's action and task id both match that row. All rows
 * are disabled together whenever an operation is running.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selvero.xyxpos.setting.bean.recovery.RecoveryTaskAction
import com.selvero.xyxpos.setting.bean.recovery.RecoveryTaskRowUiState
import com.selvero.xyxpos.setting.bean.recovery.RecoveryTaskRunningOperation

class RecoveryTaskItemContent(
    private val items: List<RecoveryTaskRowUiState>,
    private val runningOperation: RecoveryTaskRunningOperation?,
    private val operationRunning: Boolean,
    private val onDeleteOrder: Function1<RecoveryTaskRowUiState, Unit>,
    private val onRetryOrder: Function1<RecoveryTaskRowUiState, Unit>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        // Example: for a RETRY_ONE operation on task "a", row "a" gets isRetrying true and every
        // other row false, while isDeleting stays false everywhere.
        val isRetryRunning = runningOperation?.action == RecoveryTaskAction.RETRY_ONE &&
            runningOperation.taskId == item.id
        val isDeleteRunning = runningOperation?.action == RecoveryTaskAction.DELETE_ONE &&
            runningOperation.taskId == item.id
        // Uses only the operationRunning flag, not which task is targeted, so every row is
        // disabled at once.
        val actionEnabled = !operationRunning

        RecoveryTaskRow(
            row = item,
            isRetrying = isRetryRunning,
            isDeleting = isDeleteRunning,
            enabled = actionEnabled,
            onDelete = remember(onDeleteOrder, item) { { onDeleteOrder(item) } },
            onRetry = remember(onRetryOrder, item) { { onRetryOrder(item) } }
        )
    }
}
