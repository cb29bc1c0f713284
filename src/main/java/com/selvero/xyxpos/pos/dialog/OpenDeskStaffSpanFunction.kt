/*
 * Adapts a span lambda that also takes the staff item into the grid's scope-and-index span
 * function, looking the item up in the fixed list.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskStaffUiState

private class OpenDeskStaffSpanFunction(
    private val span: (LazyGridItemSpanScope, Int, OpenDeskStaffUiState) -> GridItemSpan,
    private val items: List<OpenDeskStaffUiState>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int)
            : GridItemSpan = span(scope, index, items[index])
}
