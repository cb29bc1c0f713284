/*
 * Waits a fixed 15-second backoff, clears the shared retry flag, then requests processing if the
 * backend is usable.
 */
package com.selvero.xyxpos.core.data.desk

import com.selvero.xyxpos.core.network.CoreOnlineCapability

import kotlinx.coroutines.delay

/** 在退避间隔后清除重试标记，并在可使用后端时重新调度队列处理。 */
internal suspend fun scheduleRetryTask() {
    delay(15_000L)
    DeskStatusReportQueue.retryScheduled.set(false)
    if (CoreOnlineCapability.canUseBackend()) {
        DeskStatusReportQueue.scheduleProcess()
    }
}
