package com.selvero.xyxpos.pos.dialog

/**
 * Options picked in the return-dish dialog besides quantity and reason: how many of the returned
 * dishes are damaged (not put back into stock) and whether the kitchen gets a return ticket.
 */
data class DishReturnOptions(
    val damagedQuantity: Int,
    val printKitchenTicket: Boolean
)
