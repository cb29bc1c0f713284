/*
 * Groups target type, target id and spec id into one equality key.
 */
@file:JvmName("GoodsInventoryEntityKt")

package com.selvero.xyxpos.core.data.goods

internal fun GoodsInventoryEntity.snapshotTargetKey(): Triple<String, Long, Long> {
    return Triple(targetType, targetId, specId)
}
