/*
 * Adapts a per-member span function into the lazy grid's span callback, which receives a span
 * scope and an index.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskMemberUiState

private class QuickOrderMemberResultsItemSpan(
    private val span: LazyGridItemSpanScope.(OpenDeskMemberUiState) -> GridItemSpan,
    private val items: List<OpenDeskMemberUiState>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * with(scope) makes the span scope the receiver, so the member function can read grid values
     * such as maxLineSpan.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = with(scope) {
        span(items[index])
    }
}
