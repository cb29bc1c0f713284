/*
 * Computes when a failed order report should next be retried, using capped exponential backoff.
 */
package com.selvero.xyxpos.core.data.order

internal object OrderReportRetryPolicy {
    private const val INITIAL_RETRY_DELAY_MILLIS = 5_000L
    private const val MAX_RETRY_DELAY_MILLIS = 5 * 60 * 1000L

    fun nextRetryAt(retryCount: Int, nowMillis: Long): Long {
        // Retry 1 waits 5 s and retry 3 waits 20 s; counts below 1 act as 1, and the shift stops
        // at 6 (320 s).
        val delayMillis = INITIAL_RETRY_DELAY_MILLIS * (1L shl (retryCount - 1).coerceIn(0, 6))
        // The 300 s cap means retry 6 and later all wait 5 minutes.
        return nowMillis + delayMillis.coerceAtMost(MAX_RETRY_DELAY_MILLIS)
    }
}
