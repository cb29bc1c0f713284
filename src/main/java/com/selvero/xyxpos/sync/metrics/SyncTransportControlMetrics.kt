/*
 * Records one transport-control distribution sample for a shop. It drops calls that lack
 * identifying fields, clamps the numeric inputs, and passes a single descriptor and sample to
 * SyncDistributionMetrics.record through diagnosticOrNull, whose message shows the raw, unclamped
 * values.
 */
package com.selvero.xyxpos.sync.metrics

import com.selvero.xyxpos.core.log.diagnosticOrNull

object SyncTransportControlMetrics {

    fun record(
        shopId: Long,
        type: String,
        domain: String,
        sourceRoute: String,
        targetCount: Int,
        successTargetCount: Int,
        payloadBytes: Long,
        durationMillis: Long,
        frameCount: Int = 1,
    ) {
        // Calls like these are ignored silently and nothing is recorded.
        if (shopId <= 0L || type.isBlank() || domain.isBlank() || sourceRoute.isBlank()) return
        val safeTargetCount = targetCount.coerceAtLeast(0)
        diagnosticOrNull(
            "control_distribution shopId=$shopId type=$type domain=$domain sourceRoute=$sourceRoute " +
                "targets=$targetCount success=$successTargetCount bytes=$payloadBytes " +
                "duration=$durationMillis frames=$frameCount",
        ) {
            SyncDistributionMetrics.record(
                descriptor = SyncDistributionMetricDescriptor(
                    key = SyncDistributionMetricKey(
                        shopId = shopId,
                        category = SyncDistributionCategory.TRANSPORT_CONTROL,
                        type = type,
                        domain = domain,
                        granularity = SyncDistributionGranularity.CONTROL,
                        sourceRoute = sourceRoute,
                    ),
                ),
                sample = SyncDistributionMetricSample(
                    targetCount = safeTargetCount,
                    successTargetCount = successTargetCount.coerceIn(0, safeTargetCount),
                    payloadBytes = payloadBytes.coerceAtLeast(0L),
                    durationMillis = durationMillis.coerceAtLeast(0L),
                    frameCount = frameCount.coerceAtLeast(0),
                ),
            )
        }
    }

    /**
     * Counts encoded UTF-8 bytes, not characters, so "é" counts as 2.
     */
    fun utf8Bytes(body: String): Long = body.toByteArray(Charsets.UTF_8).size.toLong()
}
