/*
 * Bundles a pickup order with its row display values and an optional search query, empty by
 * default.
 */
package com.selvero.xyxpos.pos.pickup

import com.selvero.xyxpos.core.pickup.PickupOrder

data class PickupOrderUiState(
    val order: PickupOrder,
    val quantity: String,
    val diningLabel: Int?,
    val elapsedMinutes: Int,
    val collectedTime: String,
    val overdue: Boolean,
    val query: String = ""
)
