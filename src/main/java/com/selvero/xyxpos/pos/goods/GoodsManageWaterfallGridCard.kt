/*
 * Renders one waterfall grid card from the shared item list as a full-width GoodsManageCard.
 * Whether it shows an image comes from the display preference, and the column count sets its size.
 */
package com.selvero.xyxpos.pos.goods

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier

import com.selvero.xyxpos.pos.bean.goods.GoodsManageCardUiState
import com.selvero.xyxpos.pos.productdisplay.ProductListDisplayPreference

private class GoodsManageWaterfallGridCard(
    private val items: List<GoodsManageCardUiState>,
    private val displayPreference: ProductListDisplayPreference,
    private val columnCount: Int,
    private val coverImageCount: MutableIntState,
    private val onCardClick: (GoodsManageCardUiState) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyStaggeredGridItemScope,
        index: Int,
    ) {
        val item = items[index]
        // showCover reads coverImageCount only when it is called, so the current count applies.
        // With a count of 6, indices 0 to 5 show a cover and index 6 does not.
        GoodsManageCard(
            card = item,
            showImage = displayPreference.showImage,
            size = columnCount,
            showCover = { index < coverImageCount.intValue },
            onClick = onCardClick,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
