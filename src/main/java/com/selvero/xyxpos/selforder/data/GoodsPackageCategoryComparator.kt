/*
 * Orders packages by category id, and a null category is compared as if it were category 0.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.data.goods.GoodsPackageEntity

class GoodsPackageCategoryComparator : Comparator<GoodsPackageEntity> {
    override fun compare(left: GoodsPackageEntity, right: GoodsPackageEntity): Int {
        return compareValues(left.categoryId ?: 0L, right.categoryId ?: 0L)
    }
}
