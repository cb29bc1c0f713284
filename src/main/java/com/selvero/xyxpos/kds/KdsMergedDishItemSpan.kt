/*
 * Adapts a span function that takes scope, index and item into the two-argument form a lazy grid
 * calls, looking up the merged tile by index.
 */
package com.selvero.xyxpos.kds

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.selvero.xyxpos.kds.bean.KdsMergedDishTileUiState

/** KDS MERGED DISH ITEM SPAN CAPTURE. KDS合并菜品项跨度捕获。 */
private class KdsMergedDishItemSpan(
    private val span: (LazyGridItemSpanScope, Int, Any?) -> GridItemSpan,
    private val items: List<KdsMergedDishTileUiState>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // The span scope passes through unchanged, so the stored function can read values such as
        // maxLineSpan from it.
        return span(scope, index, items[index])
    }
}
