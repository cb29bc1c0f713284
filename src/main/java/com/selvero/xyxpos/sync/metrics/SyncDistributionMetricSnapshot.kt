/*
 * Holds one key's accumulated counters for a window; SyncDistributionMetrics sums most of them
 * across buckets and ranks buckets by fanOutPayloadBytes.
 */
package com.selvero.xyxpos.sync.metrics

data class SyncDistributionMetricSnapshot(
    val key: SyncDistributionMetricKey,
    val attemptCount: Long,
    val targetCount: Long,
    val successTargetCount: Long,
    val payloadBytes: Long,
    val fanOutPayloadBytes: Long,
    val frameCount: Long,
    val fanOutFrameCount: Long,
    val rowCount: Long,
    val tableCount: Long,
    val durationMillis: Long,
    val maxDurationMillis: Long,
    val businessEntityAttemptCount: Long
)
