/*
 * Holds one pickup order's display data; every field has a zero or empty default, so any field may
 * be omitted.
 */
package com.selvero.xyxpos.core.pickup

/**
 * A readyAt of 0 keeps a ready order on the board regardless of the timeout minutes.
 */
data class PickupOrder(
    val orderId: Long = 0,
    val takeNo: String = "",
    val orderType: String = "",
    val createdAt: Long = 0,
    val ready: Boolean = false,
    val readyAt: Long = 0,
    val dishes: List<PickupDish> = emptyList(),
    val fact: PickupFact = PickupFact(),
    val completedDishes: Int = 0,
    val hasKitchenState: Boolean = false,
    val lastKitchenCompletionAt: Long = 0,
    val manualReadyAllowed: Boolean = false,
    val completionEventKey: String = "",
    val orderSource: String = "",
    val splitSequence: Int = 0,
    val deskName: String = "",
    val orderSn: String = "",
)
