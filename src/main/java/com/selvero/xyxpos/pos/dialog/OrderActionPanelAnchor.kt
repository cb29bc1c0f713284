/*
 * Holds the host and rail bounds as Compose state, both starting at Rect.Zero, so readers
 * recompose when either changes.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

class OrderActionPanelAnchor {
    var host by mutableStateOf(Rect.Zero)
    var rail by mutableStateOf(Rect.Zero)
}
