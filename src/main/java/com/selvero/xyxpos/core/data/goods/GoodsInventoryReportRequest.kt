/*
 * Carries one shop's batch of inventory snapshot items, with its schema version and idempotency
 * key.
 */
package com.selvero.xyxpos.core.data.goods

data class GoodsInventoryReportRequest(
    val schemaVersion: Int,
    val shopId: Long,
    val idempotencyKey: String,
    val generatedAtMillis: Long,
    val trigger: String,
    val items: List<GoodsInventoryReportItem>,
)
