/*
 * Orders goods by category id, and a null category sorts as if it were category 0.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.data.goods.GoodsInfoEntity

class GoodsInfoCategoryComparator : Comparator<GoodsInfoEntity> {
    override fun compare(left: GoodsInfoEntity, right: GoodsInfoEntity): Int {
        return compareValues(left.categoryId ?: 0L, right.categoryId ?: 0L)
    }
}
