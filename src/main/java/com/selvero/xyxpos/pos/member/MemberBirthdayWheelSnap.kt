/*
 * Snaps the wheel to the item nearest the top of the list: it selects that item if it is new,
 * otherwise it animates the list onto it.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun snapToNearestItem(
    scrolling: Boolean,
    listState: LazyListState,
    itemHeightPx: Int,
    values: List<Int>,
    selectedValue: Int,
    onSelect: (Int) -> Unit
) {
    // An offset past half an item rounds up: with itemHeightPx 58, an offset of 30 moves to the
    // next index.
    val index = (if (listState.firstVisibleItemScrollOffset >= itemHeightPx / 2)
        listState.firstVisibleItemIndex + 1
    else {
        listState.firstVisibleItemIndex
    }).coerceIn(values.indices)

    val value = values[index]
    if (value != selectedValue) {
        onSelect(value)
    } else {
        listState.animateScrollToItem(index)
    }
}
