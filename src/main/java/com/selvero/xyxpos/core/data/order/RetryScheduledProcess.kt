/*
 * Waits until a retry time, then restarts queue processing if this retry is still the current one.
 */
package com.selvero.xyxpos.core.data.order

internal suspend fun retryScheduledProcess(retryAt: Long) {
    // Waits at least one second, even when retryAt has already passed.
    kotlinx.coroutines.delay((retryAt - System.currentTimeMillis()).coerceAtLeast(1000L))
    val shouldProcess = synchronized(OrderReportQueue.retryScheduleLock) {
        // If scheduledRetryAt changed meanwhile, this retry is stale and does nothing.
        if (OrderReportQueue.scheduledRetryAt == retryAt) {
            OrderReportQueue.scheduledRetryAt = null
            OrderReportQueue.scheduledRetryJob = null
            true
        } else {
            false
        }
    }
    if (shouldProcess && OrderReportQueue.isReportingEnabled() && com.selvero.xyxpos.core.network.CoreOnlineCapability.canUseBackend()) {
        OrderReportQueue.scheduleProcess()
    }
}
