/*
 * Pairs a lease state with an optional request ID and grant flag.
 */
package com.selvero.xyxpos.sync.payment

internal data class OrderPaymentSessionStatePayload(
    val requestId: String?,
    val granted: Boolean?,
    val state: OrderPaymentSessionLeaseState,
)
