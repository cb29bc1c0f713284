/*
 * Exposes the kitchen-ticket setter of an OrderPrintPreferenceState as a Boolean callback.
 */
package com.selvero.xyxpos.pos.order

private fun updateKitchenTicketEnabledRef(
    state: OrderPrintPreferenceState
): (Boolean) -> Unit {
    return state::updateKitchenTicketEnabled
}
