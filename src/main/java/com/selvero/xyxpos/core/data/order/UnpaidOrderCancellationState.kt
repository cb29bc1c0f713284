/*
 * Pairs an order's lifecycle status with whether it still has an active paid amount.
 */
package com.selvero.xyxpos.core.data.order

data class UnpaidOrderCancellationState(
    val lifecycleStatus: OrderLifecycleStatus,
    val hasActivePaidAmount: Boolean
)
