/*
 * Exposes products as a Kotlin Grouping keyed by category id, so eachCount, fold or aggregate can
 * group them without building intermediate lists.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.selforder.bean.SelfOrderProductUiState

class ProductCategoryGrouping(
    private val source: Iterable<SelfOrderProductUiState>
) : Grouping<SelfOrderProductUiState, Long> {
    override fun sourceIterator(): Iterator<SelfOrderProductUiState> = source.iterator()
    override fun keyOf(element: SelfOrderProductUiState): Long = element.categoryId
}
