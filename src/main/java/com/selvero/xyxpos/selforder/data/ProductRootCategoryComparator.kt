/*
 * Orders products by root category id only, so products that share a root compare equal and need a
 * wrapping comparator for finer order.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.selforder.bean.SelfOrderProductUiState

class ProductRootCategoryComparator : Comparator<SelfOrderProductUiState> {
    override fun compare(left: SelfOrderProductUiState, right: SelfOrderProductUiState): Int {
        return compareValues(left.rootCategoryId, right.rootCategoryId)
    }
}
