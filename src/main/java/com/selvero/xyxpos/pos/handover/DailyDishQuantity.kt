/*
 * Holds ordered, refunded and sold counts for a dish as integers.
 */
package com.selvero.xyxpos.pos.handover

data class DailyDishQuantity(
    val orderedQuantity: Int,
    val refundQuantity: Int,
    val salesQuantity: Int
)
