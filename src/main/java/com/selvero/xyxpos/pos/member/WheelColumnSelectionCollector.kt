package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.lazy.LazyListState

private class WheelColumnSelectionCollector(
    private val listState: LazyListState,
    private val itemHeightPx: Int,
    private val values: List<Int>,
    private val selectedValue: Int,
    private val onSelect: (Int) -> Unit,
) {
    // Picks the item nearest the top edge; selects it if it changed, otherwise snaps the list onto it.
    suspend operator fun invoke(scrolling: Boolean) {
        // Rounds to the nearer item: with 100 px items, an offset of 50 gives index + 1. An empty
        // values list makes coerceIn throw.
        val centeredIndex = (
            listState.firstVisibleItemIndex +
                if (listState.firstVisibleItemScrollOffset >= itemHeightPx / 2) 1 else 0
            ).coerceIn(values.indices)
        val value = values[centeredIndex]
        if (value != selectedValue) {
            onSelect(value)
        } else {
            listState.animateScrollToItem(centeredIndex)
        }
    }
}
