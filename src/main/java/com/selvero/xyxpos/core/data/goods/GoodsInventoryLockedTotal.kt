/*
 * Holds per-target locked quantities mapped from query columns and merges duplicates: rows
 * (X,1,2), (X,1,3), (Y,1,1) become (X,1,5), (Y,1,1), kept in first-seen order by groupBy.
 */
package com.selvero.xyxpos.core.data.goods

import androidx.room.ColumnInfo
import java.math.BigDecimal

/**
 * Type stays a raw string, so differently cased values group apart.
 */
data class GoodsInventoryLockedTotal(
    @ColumnInfo(name = "target_type")
    val targetType: String,
    @ColumnInfo(name = "target_id")
    val targetId: Long,
    @ColumnInfo(name = "locked_count")
    val lockedCount: BigDecimal,
)

/** 按目标类型和 id 合并锁定数量，每个目标返回一行。 */
fun Iterable<GoodsInventoryLockedTotal>.sumByInventoryTarget(): List<GoodsInventoryLockedTotal> =
    this.groupBy { it.targetType to it.targetId }
        .map { (target, totals) ->
            GoodsInventoryLockedTotal(
                targetType = target.first,
                targetId = target.second,
                lockedCount = totals.fold(BigDecimal.ZERO) { sum, item -> sum.add(item.lockedCount) },
            )
        }
