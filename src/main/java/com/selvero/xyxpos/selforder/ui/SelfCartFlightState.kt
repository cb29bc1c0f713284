package com.selvero.xyxpos.selforder.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

/**
 * Holds the product anchors, the cart target and the add-to-cart flight
 * that is currently playing; each flight gets its own increasing id.
 */
class SelfCartFlightState {
    private var sequence = 0L

    /** Center of the shopping-cart icon. */
    internal var target: Offset? = null
    internal val anchors = mutableMapOf<Long, SelfCartFlightAnchor>()
    internal var flight by mutableStateOf<SelfCartFlight?>(null)

    fun play(productId: Long) {
        // With no registered anchor or no cart target yet, nothing plays.
        val anchor = anchors[productId] ?: return
        val point = target ?: return
        flight = SelfCartFlight(
            id = ++sequence,
            anchor = anchor,
            target = point,
        )
    }
}
