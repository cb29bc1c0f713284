/*
 * Turns a span function that takes both index and item into one that takes only the index.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductUiState

private class StartOrderProductGridItemSpan(
    private val span: (index: Int, item: StartOrderProductUiState) -> StaggeredGridItemSpan,
    private val items: List<StartOrderProductUiState>,
) : (Int) -> StaggeredGridItemSpan {
    /**
     * An out-of-range index throws at items[index] before span is called.
     */
    override fun invoke(index: Int): StaggeredGridItemSpan = span(index, items[index])
}
