/*
 * Turns a staggered grid's index-only span request into a call of the stored span function with
 * that index and the dish card found there.
 */
package com.selvero.xyxpos.kds

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import com.selvero.xyxpos.kds.bean.KdsDishCardUiState

/** KDS DISH ITEM SPAN CAPTURE. KDS菜品流项跨度捕获。 */
private class KdsDishItemSpan(
    private val span: (Int, Any?) -> StaggeredGridItemSpan,
    private val items: List<KdsDishCardUiState>
) : (Int) -> StaggeredGridItemSpan {
    override fun invoke(index: Int): StaggeredGridItemSpan {
        // An index outside items throws before span runs.
        return span(index, items[index])
    }
}
