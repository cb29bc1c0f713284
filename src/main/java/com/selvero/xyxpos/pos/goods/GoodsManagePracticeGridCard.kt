/*
 * Renders one practice card of a staggered grid as a full-width GoodsManageCard, looked up by
 * index in the shared item list.
 */
package com.selvero.xyxpos.pos.goods

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.selvero.xyxpos.pos.bean.goods.GoodsManageCardUiState

private class GoodsManagePracticeGridCard(
    private val items: List<GoodsManageCardUiState>,
    private val columnCount: Int,
    private val onCardClick: (GoodsManageCardUiState) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyStaggeredGridItemScope,
        index: Int,
    ) {
        val item = items[index]
        // Images are always shown here and the size is the grid's column count. A click passes the
        // card's state to onCardClick.
        GoodsManageCard(
            card = item,
            showImage = true,
            size = columnCount,
            onClick = onCardClick,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
