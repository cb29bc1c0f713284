/*
 * Identifies a distribution metric; data-class equality treats keys with identical fields as one
 * key.
 */
package com.selvero.xyxpos.sync.metrics

data class SyncDistributionMetricKey(
    val shopId: Long,
    val category: SyncDistributionCategory,
    val type: String,
    val domain: String,
    val granularity: SyncDistributionGranularity,
    val reason: String = "",
    val sourceRoute: String
) {
    /**
     * shopId 0 or blank type, domain or sourceRoute throws IllegalArgumentException; reason alone
     * may stay blank.
     */
    init {
        require(shopId > 0) { "分发指标缺少有效 shopId" }
        require(type.isNotBlank()) { "分发指标缺少类型" }
        require(domain.isNotBlank()) { "分发指标缺少业务域" }
        require(sourceRoute.isNotBlank()) { "分发指标缺少来源路由" }
    }
}
