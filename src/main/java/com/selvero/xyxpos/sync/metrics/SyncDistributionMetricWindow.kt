/*
 * Pairs a time span with the bucket snapshots gathered during it, for logging.
 */
package com.selvero.xyxpos.sync.metrics

import kotlin.ranges.coerceAtLeast

data class SyncDistributionMetricWindow(
    val startedAtMillis: Long,
    val endedAtMillis: Long,
    val buckets: List<SyncDistributionMetricSnapshot>
) {
    /**
     * An end before the start gives 0, e.g. 100 to 90.
     */
    val durationMillis: Long
        get() = (endedAtMillis - startedAtMillis).coerceAtLeast(0L)
}
