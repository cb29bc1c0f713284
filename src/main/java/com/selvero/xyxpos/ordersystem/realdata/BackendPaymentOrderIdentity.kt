/*
 * Pairs an optional order id with an optional rejection reason, which defaults to null.
 */
package com.selvero.xyxpos.ordersystem.realdata

data class BackendPaymentOrderIdentity(
    val orderId: Long?,
    val rejectionReason: String? = null,
)
