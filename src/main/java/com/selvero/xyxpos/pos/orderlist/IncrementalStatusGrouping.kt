/*
 * Lets order list item states be grouped by status through the standard Grouping operations such
 * as eachCount, fold or aggregate.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListItemUiState

import kotlin.collections.Grouping

private class IncrementalStatusGrouping(
    private val source: Iterable<StoreOrderListItemUiState>
) : Grouping<StoreOrderListItemUiState, Any?> {
    override fun sourceIterator(): Iterator<StoreOrderListItemUiState> = source.iterator()

    /**
     * The key is typed Any?, so items with a null status share one group.
     */
    override fun keyOf(element: StoreOrderListItemUiState): Any? = element.status
}
