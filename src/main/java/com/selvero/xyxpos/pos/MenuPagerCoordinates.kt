/*
 * Records the layout coordinates of a pager viewport and of its cards, keyed by card index, and
 * hit-tests positions against them. Queries return results only after viewport and cards have been
 * filled and while those coordinates are still attached.
 */
package com.selvero.xyxpos.pos

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates

internal class MenuPagerCoordinates {
    var viewport: LayoutCoordinates? = null
    val cards: MutableMap<Int, LayoutCoordinates> = mutableMapOf()

    fun bounds(index: Int): Rect? {
        val parent = viewport?.takeIf { it.isAttached } ?: return null
        val child = cards[index]?.takeIf { it.isAttached } ?: return null
        // Passing false gives the card's full box in viewport space without clipping, so it can
        // extend past the viewport's edges.
        return parent.localBoundingBoxOf(child, false)
    }

    // Each page holds 10 cards; returns the card under position, or the closest one when nearest is set.
    fun cardAt(page: Int, position: Offset, nearest: Boolean = false): Int? {
        // Page 2 scans indices 20 through 29; position must be in viewport coordinates to match
        // bounds.
        val first = page * 10
        val last = first + 10
        var closest: Int? = null
        var distance = Float.POSITIVE_INFINITY
        for (index in first until last) {
            val bounds = bounds(index) ?: continue
            if (bounds.contains(position)) return index
            if (nearest) {
                // Squared distance is enough for comparison. Cards that are unknown or detached
                // are skipped, so the result is null if none of the ten have bounds.
                val next = (bounds.center - position).getDistanceSquared()
                if (next < distance) {
                    distance = next
                    closest = index
                }
            }
        }
        return closest
    }
}
