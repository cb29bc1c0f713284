/*
 * Exposes order list item states as a Grouping keyed by their nullable status, so eachCount, fold
 * or aggregate can tally or combine them per status.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListItemUiState

import kotlin.collections.Grouping

private class StatusGrouping(
    private val source: Iterable<StoreOrderListItemUiState>
) : Grouping<StoreOrderListItemUiState, Any?> {
    override fun sourceIterator(): Iterator<StoreOrderListItemUiState> = source.iterator()

    override fun keyOf(element: StoreOrderListItemUiState): Any? = element.status
}
