/*
 * Enqueues the activation master-data sync on the IO dispatcher and reports the outcome, but only
 * while the activity still holds the same receiver. An enqueue exception counts as failure.
 * Failure drops the receiver and shows the failed state.
 */
package com.selvero.xyxpos.ordersystem.activation

import android.os.SystemClock

import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.ordersystem.realdata.MasterDataRefreshOrigin

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal suspend fun runActivationRealDataSync(
    requestId: String,
    activity: ActivationActivity,
    receiver: ActivationRealDataSyncReceiver,
    startTime: Long,
    manualRefresh: Boolean,
    origin: MasterDataRefreshOrigin
) {
    val started = try {
        withContext(Dispatchers.IO) {
            activity.enqueueActivationRealDataSync(manualRefresh, origin, requestId)
        }
    } catch (e: Exception) {
        // Rethrows CancellationException if this coroutine was cancelled, so cancellation is not
        // logged or shown as an enqueue failure.
        currentCoroutineContext().ensureActive()
        CoreLogger.e("ActivationActivity", "激活主数据任务入队失败 requestId=$requestId", e)
        false
    }
    // Identity check: if a newer receiver replaced this one, the request is stale and must not
    // touch UI state.
    if (activity.realDataSyncReceiver !== receiver) return
    activity.uiState = activity.uiState.copy(syncActionRunning = false)
    CoreLogger.i(
        "ActivationActivity",
        "start activation real data sync service requestId=$requestId success=$started, cost=${SystemClock.elapsedRealtime() - startTime}ms"
    )
    if (!started) {
        activity.clearRealDataSyncReceiver()
        activity.showRealDataSyncFailedState(
            activity.getString(CoreR.string.activation_sync_failed_message)
        )
    }
}
