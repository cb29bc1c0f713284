/*
 * Session id of a reserved local payment session, plus a created flag for it.
 */
package com.selvero.xyxpos.core.data.payment

data class OrderPaymentLocalSessionReservation(
    val sessionId: String,
    val created: Boolean,
)
