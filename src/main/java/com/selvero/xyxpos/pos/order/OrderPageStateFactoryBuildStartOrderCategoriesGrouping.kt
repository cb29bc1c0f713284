/*
 * Adapts an iterable of start-order products into a Kotlin Grouping keyed by each product's
 * category id.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductUiState
import kotlin.collections.Grouping

private class OrderPageStateFactoryBuildStartOrderCategoriesGrouping(
    private val groupingBy: Iterable<StartOrderProductUiState>,
) : Grouping<StartOrderProductUiState, Any?> {
    override fun sourceIterator(): Iterator<StartOrderProductUiState> = groupingBy.iterator()

    /**
     * Null category ids are a valid key, so all such products fall into one shared group.
     */
    override fun keyOf(element: StartOrderProductUiState): Any? {
        return element.categoryId
    }
}
