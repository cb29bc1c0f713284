/*
 * Keeps a store configuration sync status for each task for display, returning a new copy on each
 * change; progress updates overwrite entries, finishUnreported turns unfinished ones into
 * failures, and canRetry accepts failed or timed-out tasks.
 */
package com.selvero.xyxpos.setting.bean

import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncProgress
import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncStatus

data class StoreConfigurationSyncUiState(
    // The manual store tasks plus an extra null entry, all starting as waiting.
    val items: Map<RealDataSyncTask?, StoreConfigurationSyncStatus> = (RealDataSyncTask.manualStoreTasks + listOf(null)).associateWith {
        StoreConfigurationSyncStatus.WAITING
    },
) {
    // The pair replaces that task's status, or adds the task if it had no entry.
    fun update(progress: StoreConfigurationSyncProgress): StoreConfigurationSyncUiState {
        return copy(items = items + (progress.task to progress.status))
    }

    fun canRetry(task: RealDataSyncTask?): Boolean {
        return items[task] == StoreConfigurationSyncStatus.FAILED ||
            items[task] == StoreConfigurationSyncStatus.TIMED_OUT
    }

    fun finishUnreported(
        requested: Set<RealDataSyncTask?>? = null,
        queued: Set<RealDataSyncTask?> = emptySet(),
    ): StoreConfigurationSyncUiState {
        return copy(
            items = items.mapValues { (task, status) ->
                if (requested != null && task !in requested || task in queued) {
                    status
                } else {
                    // A RUNNING or WAITING task becomes FAILED; FAILED, TIMED_OUT and any other
                    // status stay as they are.
                    when (status) {
                        StoreConfigurationSyncStatus.RUNNING,
                        StoreConfigurationSyncStatus.WAITING,
                        -> StoreConfigurationSyncStatus.FAILED
                        else -> status
                    }
                }
            },
        )
    }
}
