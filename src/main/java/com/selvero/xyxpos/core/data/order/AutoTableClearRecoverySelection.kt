package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.sync.SyncFailureIsolation

/**
 * Cancels the tasks that belong to [deskId], either by their stored desk or by the desk they
 * currently resolve to. A failure on one task is reported through [failed] and does not stop
 * the others. Returns false if any task failed or could not be cancelled.
 */
internal suspend fun cancelIndependentAutoTableClearTasks(
    tasks: List<AutoTableClearTask>,
    deskId: Long,
    currentDeskId: suspend (AutoTableClearTask) -> Long?,
    cancel: (AutoTableClearTask) -> Boolean,
    failed: (AutoTableClearTask, Exception) -> Unit,
): Boolean {
    // Stays true for an empty list or when no task matches.
    var complete = true
    SyncFailureIsolation.collectSuspending(tasks, { task, failure ->
        complete = false
        failed(task, failure)
    }) { task ->
        if (task.deskId != deskId && currentDeskId(task) != deskId) return@collectSuspending
        if (!cancel(task)) complete = false
    }
    return complete
}
