/*
 * Carries a cancellation's choices: returning inventory and printing tickets.
 */
package com.selvero.xyxpos.core.data.order

data class OrderCancellationInput(
    val returnInventory: Boolean,
    val printGuestTicket: Boolean,
    val printKitchenTicket: Boolean,
)
