/*
 * Runs a batch of pending desk-status tasks concurrently, one child coroutine per task, and
 * suspends until all finish. Each child claims its desk, processes the task and logs failures. It
 * then releases the claim and refreshes the pending-task display for the same shop token. It asks
 * the queue for another pass only when the shop token still matches.
 */
package com.selvero.xyxpos.core.data.desk

import android.content.Context
import android.content.SharedPreferences
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.launchPendingTasks(
    tasks: List<DeskStatusPendingTask>,
    database: CoreRoomDatabase,
    processingShopToken: ShopDataScopeToken,
    preferences: SharedPreferences,
    context: Context
) {
    // Each task runs under a per-desk claim; on failure the pending entry is kept.
    tasks.map { task ->
        launch {
            // A null claim means this desk was not granted to this coroutine, so the task is
            // skipped with no processing, refresh or rescheduling.
            val claim = DeskStatusReportQueue.processingClaims.claim(
                database = database,
                token = processingShopToken,
                deskId = task.deskId
            ) ?: return@launch
            try {
                DeskStatusReportQueue.processTask(
                    database = database,
                    processingShopToken = processingShopToken,
                    preferences = preferences,
                    task = task
                )
            } catch (cancelled: CancellationException) {
                // ensureActive rethrows if this coroutine itself was cancelled, so only a
                // cancellation that did not come from its own job is logged and swallowed.
                currentCoroutineContext().ensureActive()
                CoreLogger.e(
                    "DeskStatusReportQueue",
                    "\u684c\u6001\u5355\u9879\u53d6\u6d88\uff0c\u4fdd\u7559\u539f\u5f85\u529e token=" +
                        processingShopToken + " task=" + task,
                    cancelled
                )
            } catch (throwable: Exception) {
                CoreLogger.e(
                    "DeskStatusReportQueue",
                    "\u684c\u6001\u539f\u6765\u6e90\u5904\u7406\u7ed3\u675f\uff0c\u4fdd\u7559\u539f\u5f85\u529e token=" +
                        processingShopToken + " task=" + task,
                    throwable
                )
            } finally {
                // Released in finally so the claim never outlives this task, whether processing
                // succeeded, failed or was cancelled.
                val claimReleased = DeskStatusReportQueue.processingClaims.release(claim = claim)
                if (isActive) {
                    runCatching {
                        DeskStatusReportQueue.refreshPendingTasksForBinding(
                            context = context,
                            expectedToken = processingShopToken
                        )
                    }.onFailure { throwable ->
                        if (throwable is CancellationException) throw throwable
                        CoreLogger.e(
                            "DeskStatusReportQueue",
                            "\u684c\u6001\u5355\u9879\u5c55\u793a\u5237\u65b0\u5931\u8d25 token=" +
                                processingShopToken + " task=" + task,
                            throwable
                        )
                    }
                }
                // Rescheduling is skipped when release returns false, after cancellation, or when
                // the current shop token differs from the one this batch started with, so a batch
                // for a previous binding cannot start another pass.
                if (claimReleased &&
                    isActive &&
                    ShopDataScope.captureTokenOrNull() == processingShopToken
                ) {
                    DeskStatusReportQueue.scheduleProcess()
                }
            }
        }
    }.joinAll()
}
