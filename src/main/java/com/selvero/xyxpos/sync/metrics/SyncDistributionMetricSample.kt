/*
 * Records one distribution attempt's target counts, payload size, duration and frame count, and
 * rejects invalid values when it is constructed.
 */
package com.selvero.xyxpos.sync.metrics

data class SyncDistributionMetricSample(
    val targetCount: Int,
    val successTargetCount: Int,
    val payloadBytes: Long,
    val durationMillis: Long,
    val frameCount: Int = 1
) {
    init {
        require(targetCount >= 0) { "分发指标目标数不能为负数" }
        // Success may not exceed targets, so a sample with 3 targets accepts 0 to 3 successes.
        require(successTargetCount in 0..targetCount) { "分发指标成功目标数无效" }
        require(payloadBytes >= 0) { "分发指标正文大小不能为负数" }
        require(durationMillis >= 0) { "分发指标耗时不能为负数" }
        require(frameCount >= 0) { "分发指标帧数不能为负数" }
    }
}
