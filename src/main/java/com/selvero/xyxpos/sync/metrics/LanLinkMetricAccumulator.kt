/*
 * Gathers LAN link samples in memory per key and hands them out in time windows. Each record call
 * folds one sample into a bucket. Drain turns every bucket into a snapshot stamped with the
 * current window, clears them and starts the next window. Both methods lock the instance, so each
 * sample lands wholly before or after a drain.
 */
package com.selvero.xyxpos.sync.metrics

class LanLinkMetricAccumulator(
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    // Insertion-ordered, so drain emits snapshots in the order keys first appeared in the window.
    private val buckets = LinkedHashMap<LanLinkMetricKey, Bucket>()
    // Reset on each drain, so a window starts where the previous one ended.
    private var windowStartedAtMillis = nowMillis()

    @Synchronized
    fun record(
        key: LanLinkMetricKey,
        durationMillis: Long = 0L,
        failed: Boolean = false,
        retryAttempt: Boolean = false,
        queueDepth: Int = 0,
        activeReceivers: Int = 0,
        queueRejected: Boolean = false,
        result: String = "",
    ) {
        // Once 256 distinct keys exist, new keys fold into an overflow bucket that keeps kind,
        // shopId and localSn. That bucket adds an entry beyond the cap.
        val bucketKey = if (buckets.containsKey(key) || buckets.size < MAX_BUCKETS) {
            key
        } else {
            key.copy(peerSn = OVERFLOW_KEY_VALUE, address = OVERFLOW_KEY_VALUE)
        }
        val bucket = buckets.getOrPut(bucketKey) { Bucket() }
        bucket.samples += 1L
        if (failed) bucket.failures += 1L
        // Negative durations count as 0 for total and max: samples of 40 and -5 give total 40 and
        // max 40.
        bucket.durationTotalMillis += durationMillis.coerceAtLeast(0L)
        bucket.durationMaxMillis = maxOf(bucket.durationMaxMillis, durationMillis.coerceAtLeast(0L))
        if (retryAttempt) bucket.retryAttempts += 1L
        bucket.queueMaxDepth = maxOf(bucket.queueMaxDepth, queueDepth.coerceAtLeast(0))
        bucket.queueMaxActive = maxOf(bucket.queueMaxActive, activeReceivers.coerceAtLeast(0))
        if (queueRejected) bucket.queueRejected += 1L
        // An empty result keeps the previous lastResult.
        if (result.isNotEmpty()) bucket.lastResult = result
    }

    @Synchronized
    fun drain(): List<LanLinkMetricSnapshot> {
        val now = nowMillis()
        val snapshots = buckets.map { (key, bucket) ->
            LanLinkMetricSnapshot(
                key = key,
                startedAtMillis = windowStartedAtMillis,
                endedAtMillis = now,
                samples = bucket.samples,
                failures = bucket.failures,
                durationTotalMillis = bucket.durationTotalMillis,
                durationMaxMillis = bucket.durationMaxMillis,
                retryAttempts = bucket.retryAttempts,
                queueMaxDepth = bucket.queueMaxDepth,
                queueMaxActive = bucket.queueMaxActive,
                queueRejected = bucket.queueRejected,
                lastResult = bucket.lastResult,
            )
        }
        // Clearing under the same lock means no sample is counted in two windows.
        buckets.clear()
        windowStartedAtMillis = now
        return snapshots
    }

    private data class Bucket(
        var samples: Long = 0L,
        var failures: Long = 0L,
        var durationTotalMillis: Long = 0L,
        var durationMaxMillis: Long = 0L,
        var retryAttempts: Long = 0L,
        var queueMaxDepth: Int = 0,
        var queueMaxActive: Int = 0,
        var queueRejected: Long = 0L,
        var lastResult: String = "",
    )

    private companion object {
        const val MAX_BUCKETS = 256
        const val OVERFLOW_KEY_VALUE = "OVERFLOW"
    }
}
