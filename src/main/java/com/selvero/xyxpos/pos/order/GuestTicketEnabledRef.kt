/*
 * Exposes the guest-ticket setter of an OrderPrintPreferenceState as a Boolean callback.
 */
package com.selvero.xyxpos.pos.order

private fun updateGuestTicketEnabledRef(
    state: OrderPrintPreferenceState
): (Boolean) -> Unit {
    return state::updateGuestTicketEnabled
}
