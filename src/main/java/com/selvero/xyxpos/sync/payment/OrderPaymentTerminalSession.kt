/*
 * Immutable record of the shop, order, payment, session id and holder for a terminal payment.
 */
package com.selvero.xyxpos.sync.payment

data class OrderPaymentTerminalSession(
    val shopId: Long,
    val orderId: Long,
    val paymentId: Long,
    val sessionId: String,
    val holderSn: String
)
