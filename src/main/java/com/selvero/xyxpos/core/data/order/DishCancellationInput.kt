/*
 * Holds one dish cancellation: item, quantity, inventory return flag and damaged count.
 */
package com.selvero.xyxpos.core.data.order

data class DishCancellationInput(
    val itemId: Long,
    val packageItem: Boolean,
    val quantity: Int,
    val returnInventory: Boolean,
    val damagedQuantity: Int
)
