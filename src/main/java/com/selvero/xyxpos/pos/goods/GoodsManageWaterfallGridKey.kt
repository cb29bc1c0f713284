/*
 * Turns a key function that takes an index and a card into the grid's index-only key lambda by
 * reading items[index].
 */
package com.selvero.xyxpos.pos.goods

import com.selvero.xyxpos.pos.bean.goods.GoodsManageCardUiState

private class GoodsManageWaterfallGridKey(
    private val key: (Int, GoodsManageCardUiState) -> Any,
    private val items: List<GoodsManageCardUiState>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
