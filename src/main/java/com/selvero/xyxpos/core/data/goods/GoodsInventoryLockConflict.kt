/*
 * Records one target's lock mismatch: desired count, count actually locked, and other owners'
 * locked count.
 */
package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal

data class GoodsInventoryLockConflict(
    val targetType: GoodsInventoryTargetType,
    val targetId: Long,
    val desiredLockCount: BigDecimal,
    val actualLockedCount: BigDecimal,
    val otherOwnersLockedCount: BigDecimal
)
