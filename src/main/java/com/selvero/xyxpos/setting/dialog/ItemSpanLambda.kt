/*
 * Adapts a per-item span function to the index-based form a lazy grid calls, by looking up the
 * item at the index.
 */
package com.selvero.xyxpos.setting.dialog

private class ItemSpanLambda(
    private val span: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Any) -> androidx.compose.foundation.lazy.grid.GridItemSpan,
    private val items: List<Any>
) : (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int) -> androidx.compose.foundation.lazy.grid.GridItemSpan {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(scope: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, index: Int): androidx.compose.foundation.lazy.grid.GridItemSpan = span(scope, items[index])
}
