/*
 * Holds a count amount for one inventory target, identified by type and id.
 */
package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal

data class GoodsInventoryDelta(
    val targetType: GoodsInventoryTargetType,
    val targetId: Long,
    val count: BigDecimal
)
