/*
 * A time-limited payment lease on one order, held by one holder and session.
 */
package com.selvero.xyxpos.sync.payment

internal data class OrderPaymentSessionLease(
    val shopId: Long,
    val orderId: Long,
    val sessionId: String,
    val holderSn: String,
    val expiresAtMillis: Long
)
