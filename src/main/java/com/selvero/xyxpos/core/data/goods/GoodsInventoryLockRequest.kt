/*
 * One lock request: the target and the quantity to freeze for it.
 */
package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal

data class GoodsInventoryLockRequest(
    val targetType: GoodsInventoryTargetType,
    val targetId: Long,
    val count: BigDecimal,
)
