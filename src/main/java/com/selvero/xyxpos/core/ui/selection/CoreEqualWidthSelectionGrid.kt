/*
 * Lays out items as rows of up to the column count, giving every cell equal weight so widths match
 * across all rows. The caller's itemContent receives each item plus a modifier carrying that
 * weight and a full-height fill, and it must apply that modifier for the cell to size correctly.
 * Each row is measured at its intrinsic minimum height, so the fill stretches every cell to the
 * tallest card in the row.
 */
package com.selvero.xyxpos.core.ui.selection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import com.selvero.xyxpos.core.ui.adapt.sdp

/**
 * Renders selection cards in an equal-width grid while keeping each row's height based on the
 * tallest card in that row.
 */
@Composable
fun <T> CoreEqualWidthSelectionGrid(
    items: List<T>,
    columns: Int,
    modifier: Modifier = Modifier,
    horizontalSpacing: Dp? = null,
    verticalSpacing: Dp? = null,
    itemContent: @Composable (item: T, modifier: Modifier) -> Unit,
) {
    // An empty list emits nothing, not even the outer Column, so the modifier's background or
    // padding is not drawn either.
    if (items.isEmpty()) return
    // Zero or negative column counts become one, which keeps chunked from throwing on a
    // non-positive size.
    val safeColumns = columns.coerceAtLeast(1)
    val safeHorizontalSpacing = horizontalSpacing ?: 12.sdp
    val safeVerticalSpacing = verticalSpacing ?: 12.sdp

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(safeVerticalSpacing),
        horizontalAlignment = Alignment.Start,
    ) {
        // For example, seven items with three columns give rows of 3, 3 and 1, and the last row
        // then gets two spacers.
        items.chunked(safeColumns).forEach { rowItems ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(safeHorizontalSpacing),
                verticalAlignment = Alignment.Top,
            ) {
                rowItems.forEach { item ->
                    itemContent(
                        item,
                        Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                    )
                }

                // Pad an incomplete last row so its cells keep the same width
                repeat(safeColumns - rowItems.size) {
                    Spacer(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                    )
                }
            }
        }
    }
}
