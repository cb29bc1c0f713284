/*
 * Immutable record of one dish line for pickup. Every field defaults to zero, false or empty text.
 */
package com.selvero.xyxpos.core.pickup

data class PickupDish(
    val id: Long = 0L,
    val name: String = "",
    val quantity: String = "",
    val specification: String = "",
    val ingredients: String = "",
    val practices: String = "",
    val weightDishes: Boolean = false,
    val unitName: String = "",
)
