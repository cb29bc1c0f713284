/*
 * Gives a lazy grid an index-based span callback by running the per-item span lambda with the
 * grid's span scope as receiver.
 */
package com.selvero.xyxpos.pos.table

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class TableOrderItemSpan<T : Any>(
    private val span: LazyGridItemSpanScope.(T) -> androidx.compose.foundation.lazy.grid.GridItemSpan,
    private val items: List<T>
) : (LazyGridItemSpanScope, Int) -> androidx.compose.foundation.lazy.grid.GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = scope.span(items[index])
}
