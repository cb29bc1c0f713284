/*
 * Argument checks for inventory set requests, set batches and deltas. Each failure throws
 * IllegalArgumentException through require.
 */
package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal

object GoodsInventoryMutationValidationPolicy {

    fun requireValidSetRequest(request: GoodsInventorySetRequest) {
        request.warningPercent?.let {
            require(it in 1..100) { "库存预警比例无效" }
        }
        // A target id must be positive, while a spec id of 0 is accepted.
        require(request.targetId > 0L && request.specId >= 0L) { "库存设置包含无效目标" }
        // compareTo accepts -1 at any scale, so -1.00 passes; any other negative value, such as
        // -0.5, is rejected.
        require(
            request.count.compareTo(GoodsInventoryQuantity.UNLIMITED) == 0 ||
                request.count >= GoodsInventoryQuantity.ZERO
        ) { "库存设置数量只能是 -1 或非负数" }
        requireNullableNonNegative(request.dailyLimit, "库存周期上限")
        requireNullableNonNegative(request.remainToday, "库存周期余额")
    }

    fun requireUniqueSetTargets(requests: List<GoodsInventorySetRequest>) {
        val targets = requests.map { Triple(it.targetType, it.targetId, it.specId) }
        // Targets are compared by type, id and spec together, so two specs of one target may share
        // a batch.
        require(targets.distinct().size == targets.size) { "库存设置批次包含重复目标" }
    }

    fun requireValidDelta(request: GoodsInventoryDelta) {
        require(request.targetId > 0L) { "库存增量包含无效目标" }
    }

    private fun requireNullableNonNegative(value: BigDecimal?, fieldName: String) {
        require(value == null || value.signum() >= 0) {
            "${fieldName}必须是非负数"
        }
    }
}
