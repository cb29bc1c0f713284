/*
 * Wraps another goods comparator and breaks its ties by goods id, so goods it calls equal still
 * get an order.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.data.goods.GoodsInfoEntity

class GoodsInfoThenIdComparator(
    private val comparator: Comparator<GoodsInfoEntity>
) : Comparator<GoodsInfoEntity> {
    override fun compare(left: GoodsInfoEntity, right: GoodsInfoEntity): Int {
        return comparator.compare(left, right)
            .takeIf { result -> result != 0 }
            ?: compareValues(left.id, right.id)
    }
}
