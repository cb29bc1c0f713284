/*
 * Turns a key function of index and dish line into one that takes only the index, reading the line
 * from items.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderDishLineUiState

private class StoreOrderDetailPanelItemKey(
    private val key: (Int, StoreOrderDishLineUiState) -> Any,
    private val items: List<StoreOrderDishLineUiState>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
