/*
 * Snaps a wheel list to the item nearest its top edge, reporting a changed value before animating
 * the scroll there.
 */
package com.selvero.xyxpos.pos.orderlist

import androidx.compose.foundation.lazy.LazyListState

internal class SnapToCenteredItem(
    private val listState: LazyListState,
    private val itemHeightPx: Int,
    private val values: List<Int>,
    private val selectedValue: Int,
    private val onSelect: (Int) -> Unit,
) {
    suspend operator fun invoke(settled: Boolean) {
        // Round to the next item once it is scrolled past half its height.
        val nearestIndex = (
            listState.firstVisibleItemIndex +
                if (listState.firstVisibleItemScrollOffset >= itemHeightPx / 2) 1 else 0
            ).coerceIn(values.indices)
        // With itemHeightPx 100, first index 3 and offset 60, the index becomes 4; coerceIn keeps
        // it inside values at the last item.
        val value = values[nearestIndex]
        if (value != selectedValue) onSelect(value)
        listState.animateScrollToItem(nearestIndex)
    }
}
