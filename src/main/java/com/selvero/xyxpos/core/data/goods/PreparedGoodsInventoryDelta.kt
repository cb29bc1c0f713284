/*
 * Holds a delta request together with the inventory entity before and after it.
 */
package com.selvero.xyxpos.core.data.goods

data class PreparedGoodsInventoryDelta(
    val request: GoodsInventoryDelta,
    val before: GoodsInventoryEntity,
    val after: GoodsInventoryEntity
)
