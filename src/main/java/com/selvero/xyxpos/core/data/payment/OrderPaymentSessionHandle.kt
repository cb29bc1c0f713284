/*
 * Names one payment session and requires positive shop and order ids and a non-blank session id.
 */
package com.selvero.xyxpos.core.data.payment

data class OrderPaymentSessionHandle(
    val shopId: Long,
    val orderId: Long,
    val sessionId: String
) {
    init {
        require(shopId > 0L && orderId > 0L && sessionId.isNotBlank())
    }
}
