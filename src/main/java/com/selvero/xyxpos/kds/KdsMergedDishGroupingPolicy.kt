/*
 * Builds a text key for grouping merged dish rows, where the prefix keeps weighed, goods and name
 * keys from colliding.
 */
package com.selvero.xyxpos.kds

import java.math.BigDecimal

/**
 * 合并行的分组键：称重菜按菜品和数量区分，其余按商品编号，缺少商品编号时按名称。
 */
object KdsMergedDishGroupingPolicy {
    fun key(
        itemId: Long?,
        detailId: Long?,
        goodsId: Long?,
        name: String?,
        weightDishes: Boolean,
        quantity: BigDecimal?
    ): String {
        return if (weightDishes) {
            // For weighed dishes the id falls back to detailId, and the quantity is normalised
            // first, so item 7 with 1.50 and with 1.5 both give weighted:7:1.5. A goodsId of zero
            // or less uses the trimmed name instead.
            val id = itemId ?: detailId
            "weighted:$id:${(quantity ?: BigDecimal.ZERO).stripTrailingZeros().toPlainString()}"
        } else if (goodsId != null && goodsId > 0L) {
            "goods:$goodsId"
        } else {
            "name:${name.orEmpty().trim()}"
        }
    }
}
