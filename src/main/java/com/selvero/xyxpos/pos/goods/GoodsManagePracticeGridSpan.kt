/*
 * Adapts a per-card span function to the grid's index-based span lambda by looking up items[index]
 * and passing that card to span.
 */
package com.selvero.xyxpos.pos.goods

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

import com.selvero.xyxpos.pos.bean.goods.GoodsManageCardUiState

private class GoodsManagePracticeGridSpan(
    private val span: (GoodsManageCardUiState) -> StaggeredGridItemSpan,
    private val items: List<GoodsManageCardUiState>,
) : (Int) -> StaggeredGridItemSpan {
    override fun invoke(index: Int): StaggeredGridItemSpan = span(items[index])
}
