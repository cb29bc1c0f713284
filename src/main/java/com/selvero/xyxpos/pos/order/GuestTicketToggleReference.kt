/*
 * Adapts OrderPrintPreferenceState into a (Boolean) -> Unit callback that forwards each value to
 * updateGuestTicketEnabled.
 */
package com.selvero.xyxpos.pos.order

private class GuestTicketToggleReference(
    private val receiver: OrderPrintPreferenceState,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        receiver.updateGuestTicketEnabled(value)
    }
}
