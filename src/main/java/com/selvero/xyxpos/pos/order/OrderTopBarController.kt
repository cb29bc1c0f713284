/*
 * Holds Compose state for an order top bar's guest count and dining type; setters are private, so
 * every change goes through its methods. Guest dialog requests are one-shot flags gated by
 * `guestEditingEnabled`. Dining type changes are either user requests, which also bump a version,
 * or syncs, which only update the shown selection.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.selvero.xyxpos.pos.bean.startorder.StartOrderDiningType

class OrderTopBarController(
    initialGuestCountText: String,
    initialDiningType: StartOrderDiningType,
) {
    var guestCountText by mutableStateOf(initialGuestCountText.ifBlank { "1" })
        private set

    var selectedDiningType by mutableStateOf(initialDiningType)
        private set

    var guestDialogRequested by mutableStateOf(false)
        private set

    var guestEditingEnabled by mutableStateOf(false)
        private set

    /**
     * Incremented on every request, so asking for the same type twice still reads as a new
     * request.
     */
    var diningTypeRequestVersion by mutableLongStateOf(0L)
        private set

    var requestedDiningType by mutableStateOf<StartOrderDiningType?>(null)
        private set

    fun requestGuestDialog() {
        if (!guestEditingEnabled) return
        guestDialogRequested = true
    }

    fun syncGuestEditingEnabled(enabled: Boolean) {
        guestEditingEnabled = enabled
        if (!enabled) {
            guestDialogRequested = false
        }
    }

    /**
     * Returns true at most once per request and clears the flag; returns false whenever editing is
     * off.
     */
    fun consumeGuestDialogRequest(): Boolean {
        if (!guestEditingEnabled || !guestDialogRequested) return false
        guestDialogRequested = false
        return true
    }

    fun requestDiningType(diningType: StartOrderDiningType) {
        selectedDiningType = diningType
        requestedDiningType = diningType
        diningTypeRequestVersion += 1L
    }

    fun syncGuestCount(guestCount: Int) {
        // Counts below one are shown as "1", e.g. 0 becomes "1".
        guestCountText = guestCount.coerceAtLeast(1).toString()
    }

    fun syncDiningType(diningType: StartOrderDiningType) {
        selectedDiningType = diningType
    }
}
