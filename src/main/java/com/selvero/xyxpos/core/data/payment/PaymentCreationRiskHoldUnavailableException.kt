/*
 * Raised for an order whose risk hold cannot be obtained, with the fixed ERROR_CODE as its
 * message.
 */
package com.selvero.xyxpos.core.data.payment

class PaymentCreationRiskHoldUnavailableException(
    val orderId: Long,
) : IllegalStateException(ERROR_CODE) {
    companion object {
        const val ERROR_CODE = "PAYMENT_CREATION_RISK_HOLD_UNAVAILABLE"
    }
}
