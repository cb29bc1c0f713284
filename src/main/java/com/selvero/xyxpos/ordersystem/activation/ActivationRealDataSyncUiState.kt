/*
 * Tracks overall sync progress: upsertTask merges task rows one at a time, and progress counts
 * every non-PENDING row against totalCount.
 */
package com.selvero.xyxpos.ordersystem.activation

import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask

data class ActivationRealDataSyncUiState(
    val running: Boolean = false,
    val finished: Boolean = false,
    val success: Boolean = false,
    val message: String = "",
    val totalCount: Int = RealDataSyncTask.entries.count { it.enabledByDefault },
    val tasks: List<ActivationRealDataSyncTaskUiState> = emptyList(),
) {
    val completedCount: Int
        get() = tasks.count { it.status != ActivationRealDataSyncTaskStatus.PENDING }

    // Returns 0 when totalCount is zero or less; otherwise 3 of 4 gives 0.75, clamped to at most
    // 1.
    val progress: Float
        get() = if (totalCount <= 0) {
            0f
        } else {
            (completedCount.toFloat() / totalCount).coerceIn(0f, 1f)
        }

    fun upsertTask(task: ActivationRealDataSyncTaskUiState): ActivationRealDataSyncUiState {
        val nextTasks = tasks
            .filterNot { it.taskName == task.taskName }
            .plus(task)
        // Any upsert marks the run running and unfinished, and totalCount grows when more distinct
        // tasks arrive than expected.
        return copy(
            running = true,
            finished = false,
            totalCount = maxOf(totalCount, nextTasks.size),
            tasks = nextTasks.sortedBy { it.sortIndex },
        )
    }
}
