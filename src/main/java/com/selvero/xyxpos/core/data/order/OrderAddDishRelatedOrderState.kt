/*
 * Wraps a related order's lifecycle status for the add-dish eligibility check.
 */
package com.selvero.xyxpos.core.data.order

internal data class OrderAddDishRelatedOrderState(
    val lifecycleStatus: OrderLifecycleStatus
)
