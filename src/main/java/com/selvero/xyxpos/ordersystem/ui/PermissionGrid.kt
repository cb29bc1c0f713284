/*
 * Builds a scrolling grid of PermissionCard items, one per state and keyed by its permission
 * string. A single remembered MeasurePolicy splits the parent's width into equal columns. It sizes
 * every cell to the tallest card's intrinsic height and places cells left to right, row by row.
 */
package com.selvero.xyxpos.ordersystem.ui

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints

import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast

/**
 * 规整的 N 列权限网格（Layout 自实现）。
 * N 由父级给出，
 * 自定义 Layout 先按列宽取每张卡片的自然高度、取所有卡片中最高者，保证所有格子等高、网格整齐。
 */
@Composable
fun PermissionGrid(
    items: List<PermissionUiState>,
    columns: Int,
    onRequestPermission: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val spacing = sdpAtLeast(14, 10f)
    // Keyed on columns and spacing so the policy is rebuilt only when either changes; the lambda
    // captures both values.
    val measurePolicy = remember(columns, spacing) {
        MeasurePolicy { measurables, constraints ->
            val cols = columns.coerceAtLeast(1)
            val spacingPx = spacing.roundToPx()

            // Integer division: maxWidth 1000, 3 columns, 20px spacing gives (1000-40)/3 = 320,
            // and the leftover pixel stays empty at the end edge.
            val cellWidth = ((constraints.maxWidth - (cols - 1) * spacingPx) / cols).coerceAtLeast(0)
            // 单 card 占位：测量列宽下的自然高度，对齐网格再放大到等高
            val cardHeight = measurables.maxOfOrNull { it.maxIntrinsicHeight(cellWidth) } ?: 0

            val placeables = measurables.map {
                // Fixed constraints force every card to exactly cellWidth by cardHeight, which
                // stretches shorter cards to the tallest height.
                it.measure(Constraints.fixed(cellWidth, cardHeight))
            }

            // Ceiling division: 7 items in 3 columns give 3 rows, and no items give 0 rows.
            val rows = (placeables.size + cols - 1) / cols
            // 3 rows of 200px with 20px spacing give 640; with 0 rows the spacing term is clamped
            // to 0, so the height is 0.
            val fullHeight = rows * cardHeight + (rows - 1).coerceAtLeast(0) * spacingPx
            val finalHeight = fullHeight.coerceIn(constraints.minHeight, constraints.maxHeight)

            layout(constraints.maxWidth, finalHeight) {
                placeables.forEachIndexed { i, place ->
                    val col = i % cols
                    val row = i / cols
                    val x = col * (cellWidth + spacingPx)
                    val y = row * (cardHeight + spacingPx)
                    // placeRelative mirrors x in right-to-left layouts, so column 0 starts at the
                    // start edge.
                    place.placeRelative(x, y)
                }
            }
        }
    }

    Layout(
        content = {
            items.forEach { item ->
                key(item.permission) {
                    PermissionCard(
                        item = item,
                        onClick = { onRequestPermission(item.permission) }
                    )
                }
            }
        },
        modifier = modifier.verticalScroll(rememberScrollState()),
        measurePolicy = measurePolicy
    )
}
