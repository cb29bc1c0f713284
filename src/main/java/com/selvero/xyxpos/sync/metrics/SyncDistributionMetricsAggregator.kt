/*
 * Groups sync distribution samples into per-key buckets over one time window, timed by an
 * injectable monotonic millisecond clock, and hands back a finished window either when a record
 * call arrives after the window has run out or when flush is called. record first closes any
 * expired window, then opens a new one if none is open, then adds the sample to the bucket that
 * resolveEffectiveKey picks. Summed counters saturate at Long.MAX_VALUE instead of wrapping. Both
 * public methods are synchronized, so the buckets, the window start and the overflow key change
 * only under the instance lock.
 */
package com.selvero.xyxpos.sync.metrics

internal class SyncDistributionMetricsAggregator(
    private val windowMillis: Long = DEFAULT_WINDOW_MILLIS,
    private val maxBucketCount: Int = DEFAULT_MAX_BUCKET_COUNT,
    private val elapsedRealtimeMillis: () -> Long =
        { System.nanoTime() / NANOS_PER_MILLI },
) {
    // Running totals for one key in the open window; snapshotAndReset copies them into immutable
    // snapshots and then drops them.
    private data class MutableBucket(
        val key: SyncDistributionMetricKey,
        var attemptCount: Long = 0L,
        var targetCount: Long = 0L,
        var successTargetCount: Long = 0L,
        var payloadBytes: Long = 0L,
        var fanOutPayloadBytes: Long = 0L,
        var frameCount: Long = 0L,
        var fanOutFrameCount: Long = 0L,
        var rowCount: Long = 0L,
        var tableCount: Long = 0L,
        var durationMillis: Long = 0L,
        var maxDurationMillis: Long = 0L,
        var businessEntityAttemptCount: Long = 0L,
    )

    private val buckets = LinkedHashMap<SyncDistributionMetricKey, MutableBucket>()
    // Null means no window is open; the first record after a reset sets it.
    private var windowStartedAtMillis: Long? = null
    // Shared key for every bucket past the limit, built once per window and cleared on each reset.
    private var overflowKey: SyncDistributionMetricKey? = null

    init {
        require(windowMillis > 0) { "分发指标时间窗必须为正数" }
        require(maxBucketCount > 0) { "分发指标桶上限必须为正数" }
    }

    @Synchronized
    fun record(
        descriptor: SyncDistributionMetricDescriptor,
        sample: SyncDistributionMetricSample,
    ): SyncDistributionMetricWindow? {
        val now = elapsedRealtimeMillis()
        // Closing the old window first makes this sample count toward the new window; the value
        // returned is the expired window, not one holding this sample.
        val emitted = flushExpiredWindow(now)
        if (windowStartedAtMillis == null) {
            windowStartedAtMillis = now
        }
        val key = resolveEffectiveKey(descriptor.key)
        val bucket = buckets.getOrPut(key) { MutableBucket(key) }
        bucket.attemptCount = bucket.attemptCount.saturatedPlus(1L)
        bucket.targetCount = bucket.targetCount.saturatedPlus(sample.targetCount.toLong())
        bucket.successTargetCount = bucket.successTargetCount.saturatedPlus(
            sample.successTargetCount.toLong(),
        )
        bucket.payloadBytes = bucket.payloadBytes.saturatedPlus(sample.payloadBytes)
        // Each target receives the whole payload, so 200 bytes sent to 3 targets adds 600 here
        // while payloadBytes grows by only 200.
        bucket.fanOutPayloadBytes = bucket.fanOutPayloadBytes.saturatedPlus(
            sample.payloadBytes.saturatedMultiply(sample.targetCount.toLong()),
        )
        bucket.frameCount = bucket.frameCount.saturatedPlus(sample.frameCount.toLong())
        bucket.fanOutFrameCount = bucket.fanOutFrameCount.saturatedPlus(
            sample.frameCount.toLong().saturatedMultiply(sample.targetCount.toLong()),
        )
        bucket.rowCount = bucket.rowCount.saturatedPlus(descriptor.rowCount.toLong())
        bucket.tableCount = bucket.tableCount.saturatedPlus(descriptor.tableCount.toLong())
        bucket.durationMillis = bucket.durationMillis.saturatedPlus(sample.durationMillis)
        // A maximum rather than a sum, so it needs no saturation.
        bucket.maxDurationMillis = maxOf(bucket.maxDurationMillis, sample.durationMillis)
        if (descriptor.hasBusinessEntityId) {
            bucket.businessEntityAttemptCount = bucket.businessEntityAttemptCount
                .saturatedPlus(1L)
        }
        return emitted
    }

    @Synchronized
    fun flush(): SyncDistributionMetricWindow? {
        return snapshotAndReset(elapsedRealtimeMillis())
    }

    private fun flushExpiredWindow(now: Long): SyncDistributionMetricWindow? {
        val started = windowStartedAtMillis ?: return null
        // Expiry is inclusive: with a 60000 ms window started at 1000, a record at 61000 gives
        // 60000, which is not below the limit, so the window is emitted.
        if (now - started < windowMillis) return null
        return snapshotAndReset(now)
    }

    private fun snapshotAndReset(now: Long): SyncDistributionMetricWindow? {
        val started = windowStartedAtMillis ?: return null
        // If nothing was recorded, the window is closed without emitting anything.
        if (buckets.isEmpty()) {
            windowStartedAtMillis = null
            return null
        }
        val snapshots = buckets.values.map { bucket ->
            SyncDistributionMetricSnapshot(
                key = bucket.key,
                attemptCount = bucket.attemptCount,
                targetCount = bucket.targetCount,
                successTargetCount = bucket.successTargetCount,
                payloadBytes = bucket.payloadBytes,
                fanOutPayloadBytes = bucket.fanOutPayloadBytes,
                frameCount = bucket.frameCount,
                fanOutFrameCount = bucket.fanOutFrameCount,
                rowCount = bucket.rowCount,
                tableCount = bucket.tableCount,
                durationMillis = bucket.durationMillis,
                maxDurationMillis = bucket.maxDurationMillis,
                businessEntityAttemptCount = bucket.businessEntityAttemptCount,
            )
        }
        buckets.clear()
        windowStartedAtMillis = null
        overflowKey = null
        return SyncDistributionMetricWindow(started, now, snapshots)
    }

    // Once the bucket limit is reached, new keys are merged into a single overflow bucket.
    private fun resolveEffectiveKey(key: SyncDistributionMetricKey): SyncDistributionMetricKey {
        // A key that already has a bucket always keeps it. With the default limit of 96, the 96th
        // distinct key still gets its own bucket, and the 97th goes to overflow. The overflow
        // bucket itself is an extra entry, so the map can hold limit plus one.
        if (buckets.containsKey(key) || buckets.size < maxBucketCount) {
            return key
        }
        // The copy keeps the first overflowing key's other fields, such as shopId, and later
        // overflowing keys reuse it unchanged.
        return overflowKey ?: key.copy(
            type = "overflow",
            domain = "overflow",
            reason = "bucket_limit",
            sourceRoute = "overflow",
        ).also { overflow -> overflowKey = overflow }
    }

    private fun Long.saturatedPlus(value: Long): Long {
        // Zero and negative values are ignored, so a total never goes down.
        if (value <= 0L) return this
        return if (this > Long.MAX_VALUE - value) Long.MAX_VALUE else this + value
    }

    private fun Long.saturatedMultiply(value: Long): Long {
        if (this == 0L || value == 0L) return 0L
        // Checking against MAX_VALUE / value catches overflow before the product is formed.
        return if (this > Long.MAX_VALUE / value) Long.MAX_VALUE else this * value
    }

    companion object {
        const val DEFAULT_WINDOW_MILLIS: Long = 60_000L
        const val DEFAULT_MAX_BUCKET_COUNT: Int = 96
        private const val NANOS_PER_MILLI = 1_000_000L
    }
}
