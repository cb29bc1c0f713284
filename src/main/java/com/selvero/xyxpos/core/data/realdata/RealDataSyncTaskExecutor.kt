/*
 * Runs the selected sync tasks concurrently on the IO dispatcher and turns each task's failure
 * into a failed result. Each task gets its own coroutine, except the goods tasks, which share one
 * and run in sequence; results are flattened in group order, not finish order.
 */
package com.selvero.xyxpos.core.data.realdata

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun executeRealDataSyncTasks(
    tasks: List<RealDataSyncTask>,
    executeTask: suspend (RealDataSyncTask) -> RealDataSyncTaskResult
): List<RealDataSyncTaskResult> = coroutineScope {
    val selected = tasks.toSet()
    val goodsTasks = RealDataSyncTask.manualGoodsTasks.filter { it in selected }
    // Every entry appears here or in the goods list, so each selected task lands in exactly one
    // group.
    val criticalSingles = (listOf(
        RealDataSyncTask.EMPLOYEE,
        RealDataSyncTask.GOODS_DATA,
        RealDataSyncTask.DESK_DATA,
        RealDataSyncTask.SHOP_SETTING,
        RealDataSyncTask.PAYMENT_SETTING,
        RealDataSyncTask.AD_SETTING,
    ) + RealDataSyncTask.manualStoreTasks)
        .distinct()
        .filter { it in selected && it !in goodsTasks }
    // Each task runs in its own group; the goods tasks share one group and run in order.
    val groups = criticalSingles.map { listOf(it) }.toMutableList().apply {
        // Selecting GOODS_ITEMS, EMPLOYEE and GOODS_TYPES gives groups [EMPLOYEE] and
        // [GOODS_TYPES, GOODS_ITEMS].
        if (goodsTasks.isNotEmpty()) add(goodsTasks)
    }
    groups
        .map { group ->
            async(Dispatchers.IO) {
                group.map { task -> executeSafely(executeTask, task) }
            }
        }
        .awaitAll()
        .flatten()
}

private suspend fun executeSafely(
    executeTask: suspend (RealDataSyncTask) -> RealDataSyncTaskResult,
    task: RealDataSyncTask
): RealDataSyncTaskResult {
    // Throws at once if the scope is already cancelled, so later goods tasks in the group do not
    // start.
    coroutineContext.ensureActive()
    return try {
        executeTask(task)
    } catch (error: Exception) {
        // Cancellation is rethrown so it still cancels the scope; any other Exception becomes a
        // failed result carrying its message, or the class name if the message is blank.
        if (error is CancellationException) throw error
        RealDataSyncTaskResult(
            task = task,
            success = false,
            message = error.message.orEmpty().ifBlank { error::class.java.simpleName }
        )
    }
}
