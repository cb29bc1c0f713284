/*
 * Function object that forwards a Boolean to updateCheckoutTicketEnabled on the given
 * OrderPrintPreferenceState.
 */
package com.selvero.xyxpos.pos.order

internal class OrderPrintTicketToggle(
    private val receiver: OrderPrintPreferenceState
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        with(receiver) {
            updateCheckoutTicketEnabled(value)
        }
    }
}
