/*
 * Renders one available desk as a fixed-width tile inside a lazy list. The holder keeps the list,
 * the tile width and the compact flag, so each item call only needs its index.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import com.selvero.xyxpos.core.diningqueue.DiningQueueDesk

private class QueueAvailableDeskItem(
    private val items: List<DiningQueueDesk>,
    private val tileWidth: Dp,
    private val compactPortrait: Boolean,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within items, or this lookup throws IndexOutOfBoundsException.
        val desk = items[index]
        DiningQueueDeskTile(
            desk = desk,
            modifier = Modifier.width(tileWidth),
            compact = compactPortrait,
        )
    }
}
