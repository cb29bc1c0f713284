/*
 * Wraps another package comparator and, where it returns 0, orders by package id so ties still get
 * an order.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.data.goods.GoodsPackageEntity

class GoodsPackageThenIdComparator(
    private val comparator: Comparator<GoodsPackageEntity>
) : Comparator<GoodsPackageEntity> {
    override fun compare(left: GoodsPackageEntity, right: GoodsPackageEntity): Int {
        return comparator.compare(left, right)
            .takeIf { result -> result != 0 }
            ?: compareValues(left.id, right.id)
    }
}
