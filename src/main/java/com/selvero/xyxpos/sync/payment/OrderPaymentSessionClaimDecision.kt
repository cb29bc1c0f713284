/*
 * Outcome of a lease claim and the state to report.
 */
package com.selvero.xyxpos.sync.payment

internal data class OrderPaymentSessionClaimDecision(
    val granted: Boolean,
    val state: OrderPaymentSessionLeaseState
)
