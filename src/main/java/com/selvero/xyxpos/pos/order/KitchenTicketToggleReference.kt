/*
 * Adapts OrderPrintPreferenceState into a (Boolean) -> Unit callback that forwards each value to
 * updateKitchenTicketEnabled.
 */
package com.selvero.xyxpos.pos.order

private class KitchenTicketToggleReference(
    private val receiver: OrderPrintPreferenceState,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        receiver.updateKitchenTicketEnabled(value)
    }
}
