package com.selvero.xyxpos.kds

import androidx.compose.foundation.lazy.LazyListState

/**
 * Must run in a coroutine; it suspends until the animated scroll to index finishes.
 */
private suspend fun scrollOrderListToItem(
    listState: LazyListState,
    index: Int
) = listState.animateScrollToItem(index)
