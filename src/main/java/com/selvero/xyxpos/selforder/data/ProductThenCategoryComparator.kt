/*
 * Wraps a product comparator and falls back to category id where it returns 0. Wrapped around the
 * root comparator, this sorts products by root and then by category.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.selforder.bean.SelfOrderProductUiState

class ProductThenCategoryComparator(
    private val comparator: Comparator<SelfOrderProductUiState>
) : Comparator<SelfOrderProductUiState> {
    override fun compare(left: SelfOrderProductUiState, right: SelfOrderProductUiState): Int {
        return comparator.compare(left, right)
            .takeIf { result -> result != 0 }
            ?: compareValues(left.categoryId, right.categoryId)
    }
}
