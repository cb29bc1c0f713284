/*
 * Holds one aggregated window of link metrics for a key: start/end times, sample, failure and
 * retry counts, duration totals and peaks, queue peaks, rejections and last result.
 */
package com.selvero.xyxpos.sync.metrics

data class LanLinkMetricSnapshot(
    val key: LanLinkMetricKey,
    val startedAtMillis: Long,
    val endedAtMillis: Long,
    val samples: Long,
    val failures: Long,
    val durationTotalMillis: Long,
    val durationMaxMillis: Long,
    val retryAttempts: Long,
    val queueMaxDepth: Int,
    val queueMaxActive: Int,
    val queueRejected: Long,
    val lastResult: String
)
