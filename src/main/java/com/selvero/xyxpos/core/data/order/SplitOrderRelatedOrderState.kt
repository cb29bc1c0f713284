/*
 * Bundles a related order's lifecycle status with its active-payment and pending-approval flags.
 */
package com.selvero.xyxpos.core.data.order

data class SplitOrderRelatedOrderState(
    val lifecycleStatus: OrderLifecycleStatus,
    val hasActivePayment: Boolean,
    val hasPendingApproval: Boolean,
)
