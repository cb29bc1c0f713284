/*
 * Lists the outcomes under which a payment creation risk hold is cleared.
 */
package com.selvero.xyxpos.core.data.payment

enum class PaymentCreationRiskHoldClearReason {
    CLIENT_REQUEST_FAILED,
    LOCAL_PAYMENT_COMMITTED,
    REMOTE_PAYMENT_CANCELED,
    REMOTE_PAYMENT_EXPIRED_VERIFIED,
    REMOTE_REQUEST_REJECTED,
}
