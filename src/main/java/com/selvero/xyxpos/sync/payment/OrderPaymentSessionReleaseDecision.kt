/*
 * Result of a release request: whether it was accepted, the resulting state, and whether that
 * state changed.
 */
package com.selvero.xyxpos.sync.payment

internal data class OrderPaymentSessionReleaseDecision(
    val accepted: Boolean,
    val state: OrderPaymentSessionLeaseState?,
    val stateChanged: Boolean,
)
