/*
 * Derives unlimited status and sellable quantity from a target's set count and today's remainder.
 */
package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal

data class GoodsInventorySnapshot(
    val targetType: GoodsInventoryTargetType,
    val targetId: Long,
    val setCount: BigDecimal,
    val remainToday: BigDecimal
) {
    /**
     * Any negative setCount, such as -1, means unlimited.
     */
    val isUnlimited: Boolean
        get() = setCount < BigDecimal.ZERO

    val availableCount: BigDecimal
        get() = if (isUnlimited) {
            GoodsInventoryQuantity.UNLIMITED
        } else {
            // A remainder of -2 yields 0.
            remainToday.max(BigDecimal.ZERO)
        }
}
