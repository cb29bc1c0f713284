package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.lazy.LazyListState

/**
 * Suspends until the animated scroll to the given lazy list index finishes.
 */
private suspend fun LazyListState.scrollToOptionItem(targetIndex: Int) {
    animateScrollToItem(targetIndex)
}
