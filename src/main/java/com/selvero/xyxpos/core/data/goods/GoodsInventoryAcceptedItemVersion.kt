/*
 * Pairs an inventory target type, id and spec with a version number.
 */
package com.selvero.xyxpos.core.data.goods

data class GoodsInventoryAcceptedItemVersion(
    val targetType: String,
    val targetId: Long,
    val specId: Long,
    val version: Int
)
