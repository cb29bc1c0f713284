/*
 * Turns a key function that takes both index and item into one that takes only the index, looking
 * up items[index].
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductUiState

private class StartOrderProductGridItemKey(
    private val key: (index: Int, item: StartOrderProductUiState) -> Any,
    private val items: List<StartOrderProductUiState>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
