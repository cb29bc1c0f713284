/*
 * Lays out shift session cards in a vertically scrollable grid of equal-sized cells, each card
 * wired to a click callback. The remembered measure policy picks how many columns fit the
 * available width, makes every cell as wide as the others and as tall as the tallest card, then
 * places cards row by row. Cards are keyed by shift id so each one keeps its state when the list
 * changes.
 */
package com.selvero.xyxpos.pos.handover

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp

import com.selvero.xyxpos.pos.bean.handover.ShiftSessionCardUiState

@Composable
fun ShiftSessionCardGrid(
    cards: List<ShiftSessionCardUiState>,
    minCellWidth: Dp,
    horizontalSpacing: Dp,
    verticalSpacing: Dp,
    modifier: Modifier = Modifier,
    onCardClick: (ShiftSessionCardUiState) -> Unit = {},
) {
    // The policy captures the cards and the sizes, so it is rebuilt whenever any of them changes.
    val layoutPolicy = remember(cards, horizontalSpacing, verticalSpacing, minCellWidth) {
        MeasurePolicy { measurables: List<Measurable>, constraints: Constraints ->
            val availableWidth = constraints.maxWidth.coerceAtLeast(0)
            // This returns early with an empty layout, and it also keeps coerceIn(1, cards.size)
            // from getting a maximum below its minimum.
            if (cards.isEmpty() || availableWidth == 0) {
                return@MeasurePolicy layout(availableWidth, constraints.minHeight) {}
            }

            val horizontalGap = horizontalSpacing.roundToPx()
            val verticalGap = verticalSpacing.roundToPx()
            val minCellWidthPx = minCellWidth.roundToPx().coerceAtLeast(1)
            // With a width of 1000, a gap of 16 and a minimum cell of 200, this gives 1016 / 216 =
            // 4 columns, so each cell is (1000 - 48) / 4 = 238 wide; with only 3 cards it is
            // capped at 3 columns of 322.
            val columnCount = ((availableWidth + horizontalGap) / (minCellWidthPx + horizontalGap))
                .coerceIn(1, cards.size)
            val cellWidth = ((availableWidth - horizontalGap * (columnCount - 1)) / columnCount)
                .coerceAtLeast(1)

            // Every cell takes the tallest card's intrinsic height at cellWidth, so all rows line
            // up.
            val cellHeight = measurables.maxOf { it.maxIntrinsicHeight(cellWidth) }
            val placeables = measurables.map { measurable ->
                measurable.measure(
                    Constraints(
                        minWidth = cellWidth,
                        maxWidth = cellWidth,
                        minHeight = cellHeight,
                        maxHeight = cellHeight,
                    ),
                )
            }
            // Ceiling division: 5 cards in 3 columns need 2 rows.
            val rowCount = (cards.size + columnCount - 1) / columnCount

            layout(
                width = availableWidth,
                height = (cellHeight * rowCount + verticalGap * (rowCount - 1))
                    .coerceAtLeast(constraints.minHeight),
            ) {
                // Cards fill the grid row by row, and placeRelative mirrors x in right-to-left
                // layouts.
                placeables.forEachIndexed { index, placeable ->
                    placeable.placeRelative(
                        x = (index % columnCount) * (cellWidth + horizontalGap),
                        y = (index / columnCount) * (cellHeight + verticalGap),
                    )
                }
            }
        }
    }

    Layout(
        modifier = modifier.verticalScroll(rememberScrollState()),
        content = {
            cards.forEachIndexed { index, state ->
                key(stableGridKey(state, index)) {
                    // The card gets the same lambda across recompositions until the state or the
                    // callback changes.
                    val handleClick = remember(state, onCardClick) {
                        { onCardClick(state) }
                    }
                    ShiftSessionCard(
                        card = state,
                        onClick = handleClick,
                    )
                }
            }
        },
        measurePolicy = layoutPolicy,
    )
}

private fun stableGridKey(state: ShiftSessionCardUiState, index: Int): String {
    // shiftId 为空时用固定前缀加序号作为键。
    return state.shiftId.ifBlank { "shift_$index" }
}
