/*
 * Adapts a Boolean callback into a guest-ticket update on the shared print preference state.
 */
package com.selvero.xyxpos.pos.order

internal class GuestTicketEnabledToggle(
    private val printPreference: OrderPrintPreferenceState,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        printPreference.updateGuestTicketEnabled(enabled)
    }
}
