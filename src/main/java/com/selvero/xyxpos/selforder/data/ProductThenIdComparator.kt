/*
 * Wraps a product comparator and breaks the remaining ties by product id, so products it calls
 * equal still get an order.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.selforder.bean.SelfOrderProductUiState

class ProductThenIdComparator(
    private val comparator: Comparator<SelfOrderProductUiState>
) : Comparator<SelfOrderProductUiState> {
    override fun compare(left: SelfOrderProductUiState, right: SelfOrderProductUiState): Int {
        return comparator.compare(left, right)
            .takeIf { result -> result != 0 }
            ?: compareValues(left.id, right.id)
    }
}
