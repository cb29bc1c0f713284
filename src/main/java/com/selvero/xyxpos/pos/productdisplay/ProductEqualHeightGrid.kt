/*
 * Lays out items as rows of a fixed column count inside a lazy vertical list, one lazy item per
 * row. Cells in a row share its width equally and stretch to the height of the row's tallest cell.
 */
package com.selvero.xyxpos.pos.productdisplay

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * POS 商品网格：
 * - 使用 [LazyColumn] 按行懒加载；
 * - 每行 [Row] + [Arrangement.spacedBy] 列间距 + [Arrangement.spacedBy] 行间距（由外部 [spacing] 统一）；
 * - 行高取 [IntrinsicSize.Min]，使同一行商品等高，最后一行不足时以 [Spacer] 补位。
 */
@Composable
fun <T> ProductEqualHeightGrid(
    items: List<T>,
    columns: Int,
    spacing: Dp,
    key: (T) -> Any,
    modifier: Modifier = Modifier,
    content: @Composable (item: T, modifier: Modifier) -> Unit,
) {
    // Zero or negative column counts become 1, so the row math below never divides by zero.
    val cols = columns.coerceAtLeast(1)
    // Ceiling division: 11 items in 4 columns gives (11 + 3) / 4 = 3 rows.
    val rowCount = if (items.isEmpty()) 0 else (items.size + cols - 1) / cols
    LazyColumn(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(spacing),
    ) {
        // Each row takes the key of its first item, so item keys must be unique. A row's key
        // changes when the column count changes.
        items(
            count = rowCount,
            key = { rowIndex -> key(items[rowIndex * cols]) },
            contentType = { "product_row" },
        ) { rowIndex ->
            val start = rowIndex * cols
            // Clamps the last row to the list end: with 11 items and 4 columns, row 2 covers
            // indices 8 until 11.
            val end = minOf(start + cols, items.size)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(spacing),
                verticalAlignment = Alignment.Top,
            ) {
                for (i in start until end) {
                    content(items[i], Modifier
                        .weight(1f)
                        .fillMaxHeight())
                }
                // Pads a short last row with weighted spacers (4 - 3 = 1 in the example above), so
                // its cells keep the same width as cells in full rows.
                repeat(cols - (end - start)) { Spacer(modifier = Modifier.weight(1f)) }
            }
        }
    }
}
