/*
 * Turns a span function that takes an index and a card into the grid's index-only span lambda. It
 * looks up items[index], so each index must be in range.
 */
package com.selvero.xyxpos.pos.goods

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

import com.selvero.xyxpos.pos.bean.goods.GoodsManageCardUiState

private class GoodsManageWaterfallGridSpan(
    private val span: (Int, GoodsManageCardUiState) -> StaggeredGridItemSpan,
    private val items: List<GoodsManageCardUiState>,
) : (Int) -> StaggeredGridItemSpan {
    override fun invoke(index: Int): StaggeredGridItemSpan = span(index, items[index])
}
