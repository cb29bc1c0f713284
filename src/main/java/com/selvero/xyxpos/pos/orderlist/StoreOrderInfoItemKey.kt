/*
 * Turns the caller's (index, row) key function into an index-only key by reading items[index].
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderInfoRowUiState

private class StoreOrderInfoItemKey(
    private val key: (Int, StoreOrderInfoRowUiState) -> Any,
    private val items: List<StoreOrderInfoRowUiState>,
) {
    operator fun invoke(index: Int): Any = key(index, items[index])
}
