/*
 * Hands a prepared list of inventory set requests straight to GoodsInventoryManager.setCounts in a
 * single call.
 */
package com.selvero.xyxpos.pos.goods

import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventorySetRequest

internal class GoodsInventoryBatchSetter(
    private val requests: List<GoodsInventorySetRequest>
) {
    fun invoke() {
        GoodsInventoryManager.setCounts(requests)
    }
}
