/*
 * Holds the inventory-return and ticket-printing choices for one refund.
 */
package com.selvero.xyxpos.core.data.order

data class OrderRefundInput(
    val returnInventory: Boolean,
    val printGuestTicket: Boolean,
    val printKitchenTicket: Boolean
)
