/*
 * Holds the state of one card drag: which card and entry are being dragged, a grab offset and
 * width fixed from the card's starting bounds, and a position and edge value observed by Compose.
 */
package com.selvero.xyxpos.pos

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

import com.selvero.xyxpos.pos.bean.menu.MenuEntryUiState

internal class MenuPagerDrag(
    val index: Int,
    val entry: MenuEntryUiState,
    bounds: Rect,
    start: Offset
) {
    /**
     * With topLeft (100, 40) and start (130, 55), grabOffset is (30, 15), so position minus
     * grabOffset gives the dragged card's top-left corner.
     */
    val grabOffset: Offset = start - bounds.topLeft
    val width: Float = bounds.right - bounds.left
    var position by mutableStateOf(start)
    var edge by mutableIntStateOf(0)
}
