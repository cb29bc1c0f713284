/*
 * Turns a tap outside the search input into a dismiss call, using bounds the caller writes into a
 * shared state.
 */
package com.selvero.xyxpos.kds

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputScope

import com.selvero.xyxpos.kds.bean.KdsScreenUiState

private class KdsSearchDismissHandler(
    private val uiState: KdsScreenUiState,
    private val onSearchDismiss: () -> Unit,
    private val searchInputBounds: MutableState<Rect?>
) {
    suspend fun PointerInputScope.invoke() {
        // Read once when the gesture loop starts, not on each gesture.
        if (!uiState.searchState.inputVisible) return
        awaitEachGesture {
            // requireUnconsumed = false lets taps already consumed by child views still count.
            val down = awaitFirstDown(requireUnconsumed = false)
            // If no bounds have been recorded yet, the gesture is skipped rather than dismissing.
            val bounds = searchInputBounds.value ?: return@awaitEachGesture
            val tappedInsideSearchBox = bounds.contains(down.position)
            // Any point to the right of the box within its vertical band counts here, not just the
            // icon's own area.
            val tappedSearchIcon = down.position.x >= bounds.right &&
                down.position.y in bounds.top..bounds.bottom
            if (!tappedInsideSearchBox && !tappedSearchIcon) {
                onSearchDismiss()
            }
        }
    }
}
