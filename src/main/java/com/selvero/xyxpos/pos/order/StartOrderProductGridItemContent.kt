/*
 * Draws one staggered-grid cell by looking up the product at an index and handing its badge count,
 * selection, click handler and image gating to StartOrderProductCard. The click lambda reads
 * latestOnProductClick when it is tapped, so a replaced callback takes effect without rebuilding
 * the lambda. Image loading is gated by a lambda that reads coverImageCount when it is called, so
 * raising that count later can switch on images for items that are already composed.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductUiState
import com.selvero.xyxpos.pos.startorder.StartOrderProductCard

private class StartOrderProductGridItemContent(
    private val items: List<StartOrderProductUiState>,
    private val productIds: List<Long>,
    private val getCount: (Long) -> Int,
    private val selectedProductId: Long?,
    private val columnCount: Int,
    private val coverRequestWidthPx: Int,
    private val enabled: Boolean,
    private val latestOnProductClick: State<(StartOrderProductUiState) -> Unit>,
    private val coverImageCount: MutableIntState,
) {
    @Composable
    operator fun invoke(
        scope: LazyStaggeredGridItemScope,
        index: Int,
    ) {
        with(scope) {
            val item = items[index]
            val productId = item.id
            // Keyed on item, so a new lambda is made only when the product at this slot changes.
            val onClick = remember(item) {
                { latestOnProductClick.value.invoke(item) }
            }
            // Only the first coverImageCount items load their cover image.
            val shouldLoadCoverImage = remember(index, productIds) {
                { index < coverImageCount.intValue }
            }
            // A null selectedProductId matches no product id, so no card is selected then.
            StartOrderProductCard(
                product = item,
                badgeCount = getCount(productId),
                selected = selectedProductId == productId,
                showImage = true,
                columnCount = columnCount,
                isVisible = shouldLoadCoverImage,
                imageWidthPx = coverRequestWidthPx,
                enabled = enabled,
                onClick = onClick,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
