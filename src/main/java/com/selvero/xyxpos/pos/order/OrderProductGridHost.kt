package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.Composable
import androidx.compose.runtime.movableContentOf

/**
 * Reuse one instance; a new instance makes new movable content, losing grid state.
 */
internal class OrderProductGridHost {
    // Keeps the grid's composition state when it is moved to another place in the tree.
    val content: @Composable (@Composable () -> Unit) -> Unit = movableContentOf { gridContent: @Composable () -> Unit ->
        gridContent()
    }
}
