/*
 * Feeds every distribution sample into one shared aggregator and, whenever the aggregator returns
 * a finished window, writes a summary log line followed by one line per top bucket. The aggregator
 * alone decides when a window closes; until then, record only accumulates. Window totals use a
 * saturating sum, so huge counters clamp rather than wrap.
 */
package com.selvero.xyxpos.sync.metrics

import com.selvero.xyxpos.core.log.CoreLogger

/**
 * 集中输出同步分发耗时、目标数和正文大小。
 */
object SyncDistributionMetrics {
    private const val TAG = "SyncDistributionMetrics"
    private const val TOP_BUCKET_COUNT = 8

    /**
     * A single instance serves all callers, so every sample lands in the same windows.
     */
    private val aggregator = SyncDistributionMetricsAggregator()

    fun record(
        descriptor: SyncDistributionMetricDescriptor,
        sample: SyncDistributionMetricSample
    ) {
        // A null result means the window is still open and nothing is logged yet.
        val window = aggregator.record(descriptor, sample) ?: return
        logWindow(window)
    }

    private fun logWindow(window: SyncDistributionMetricWindow) {
        val attempts = window.buckets.sumSaturated { it.attemptCount }
        val targets = window.buckets.sumSaturated { it.targetCount }
        val success = window.buckets.sumSaturated { it.successTargetCount }
        val payloadBytes = window.buckets.sumSaturated { it.payloadBytes }
        val fanOutPayloadBytes = window.buckets.sumSaturated { it.fanOutPayloadBytes }
        val frames = window.buckets.sumSaturated { it.frameCount }
        val fanOutFrames = window.buckets.sumSaturated { it.fanOutFrameCount }
        val sendCostMillis = window.buckets.sumSaturated { it.durationMillis }
        // Only the eight buckets with the largest fanOutPayloadBytes get detail lines; with 20
        // buckets, 8 lines follow while the summary still covers all 20.
        val topBuckets = window.buckets
            .sortedByDescending { it.fanOutPayloadBytes }
            .take(TOP_BUCKET_COUNT)

        // failed is floored at zero, so the logged value is never negative.
        CoreLogger.i(
            TAG,
            "distribution aggregate windowMillis=${window.durationMillis}, buckets=${window.buckets.size}, " +
                "attempts=$attempts, targets=$targets, success=$success, " +
                "failed=${(targets - success).coerceAtLeast(0L)}, payloadBytes=$payloadBytes, " +
                "fanOutPayloadBytes=$fanOutPayloadBytes, frames=$frames, fanOutFrames=$fanOutFrames, " +
                "sendCostMillis=$sendCostMillis, reportedBuckets=${topBuckets.size}"
        )
        topBuckets.forEach { snapshot ->
            val avgCostMillis = if (snapshot.attemptCount == 0L) 0L else snapshot.durationMillis / snapshot.attemptCount
            CoreLogger.i(
                TAG,
                "distribution bucket shopId=${snapshot.key.shopId}, category=${snapshot.key.category.wireValue}, " +
                    "type=${snapshot.key.type}, domain=${snapshot.key.domain}, granularity=${snapshot.key.granularity.wireValue}, " +
                    "reason=${snapshot.key.reason.ifBlank { "none" }}, route=${snapshot.key.sourceRoute}, " +
                    "attempts=${snapshot.attemptCount}, targets=${snapshot.targetCount}, " +
                    "success=${snapshot.successTargetCount}, payloadBytes=${snapshot.payloadBytes}, " +
                    "fanOutPayloadBytes=${snapshot.fanOutPayloadBytes}, rows=${snapshot.rowCount}, " +
                    "frames=${snapshot.frameCount}, fanOutFrames=${snapshot.fanOutFrameCount}, tables=${snapshot.tableCount}, " +
                    "avgCostMillis=$avgCostMillis, maxCostMillis=${snapshot.maxDurationMillis}, " +
                    "entityAttempts=${snapshot.businessEntityAttemptCount}"
            )
        }
    }

    // Sums non-negative values, clamping at Long.MAX_VALUE instead of overflowing.
    private fun <T> Iterable<T>.sumSaturated(selector: (T) -> Long): Long {
        var total = 0L
        for (item in this) {
            val value = selector(item).coerceAtLeast(0L)
            // The check runs before adding, so the sum cannot wrap; once saturated, later items
            // keep it at Long.MAX_VALUE.
            if (total > Long.MAX_VALUE - value) {
                total = Long.MAX_VALUE
                continue
            }
            total += value
        }
        return total
    }
}
