/*
 * Pairs a metric key with row and table counts, defaulting to zero, and an entity-id flag.
 */
package com.selvero.xyxpos.sync.metrics

data class SyncDistributionMetricDescriptor(
    val key: SyncDistributionMetricKey,
    val rowCount: Int = 0,
    val tableCount: Int = 0,
    val hasBusinessEntityId: Boolean = false
) {
    /**
     * Zero counts pass, but rowCount = -1 throws IllegalArgumentException.
     */
    init {
        require(rowCount >= 0) { "分发指标行数不能为负数" }
        require(tableCount >= 0) { "分发指标表数不能为负数" }
    }
}
