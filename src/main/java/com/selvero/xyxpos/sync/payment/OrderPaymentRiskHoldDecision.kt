/*
 * Outcome of a risk-hold upsert and the lease state to report.
 */
package com.selvero.xyxpos.sync.payment

internal data class OrderPaymentRiskHoldDecision(
    val accepted: Boolean,
    val state: OrderPaymentSessionLeaseState
)
