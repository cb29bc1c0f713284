/*
 * Adapts a Boolean callback into a kitchen-ticket update on the shared print preference state
 * object.
 */
package com.selvero.xyxpos.pos.order

internal class KitchenTicketEnabledToggle(
    private val printPreference: OrderPrintPreferenceState,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        printPreference.updateKitchenTicketEnabled(enabled)
    }
}
