/*
 * Waits until the task's execute time, then calls AutoTableClearCoordinator.executeTask up to
 * three times, one minute apart. Cancellation passes straight through. Any other failure is
 * logged, and the coroutine's activity and the token's published shop binding are checked before
 * the next try. If all three attempts fail, only a warning is logged. Whatever the outcome, the
 * finally block removes this coroutine's own entry from the coordinator's job map.
 */
package com.selvero.xyxpos.core.data.order

import android.content.Context
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

internal suspend fun runAutoTableClearJob(
    task: AutoTableClearTask,
    token: ShopDataScopeToken,
    key: String,
    context: Context,
    database: CoreRoomDatabase,
    validateOrigin: () -> Unit,
) {
    try {
        val remainingDelayMillis = autoTableClearRemainingDelayMillis(
            executeAtMillis = task.executeAtMillis,
            nowMillis = System.currentTimeMillis(),
        )
        // A delay of 0 returns without suspending.
        delay(remainingDelayMillis)
        repeat(3) { attemptIndex ->
            try {
                AutoTableClearCoordinator.executeTask(context, database, task, token, validateOrigin)
                // Non-local return from the inline repeat ends the function on the first success;
                // finally still runs.
                return
            } catch (exception: CancellationException) {
                // Rethrown first so cancellation is never counted as a failed attempt.
                throw exception
            } catch (exception: Exception) {
                val attempt = attemptIndex + 1
                CoreLogger.e("AutoTableClear", "自动清台失败 attempt=$attempt task=$task token=$token", exception)
                // Ends retrying if the job was cancelled during the failed attempt.
                coroutineContext.ensureActive()
                ShopDataScope.requirePublishedBinding(token)
                // Attempts 1 and 2 wait 60 s; after attempt 3 the loop just ends.
                if (attempt < 3) {
                    delay(60_000L)
                }
            }
        }
        CoreLogger.w(
            "AutoTableClear",
            "自动清台本轮结束，保留责任 task=$task token=$token",
        )
    } finally {
        // Only drop the tracked entry if it still belongs to this coroutine's job.
        val currentJob = coroutineContext[Job]
        val trackedExecution = AutoTableClearCoordinator.jobs[key]
        // A newer execution registered under the same key is left alone. The two-argument remove
        // only deletes while the key still maps to this entry.
        if (trackedExecution != null && trackedExecution.job == currentJob) {
            AutoTableClearCoordinator.jobs.remove(key, trackedExecution)
        }
    }
}
