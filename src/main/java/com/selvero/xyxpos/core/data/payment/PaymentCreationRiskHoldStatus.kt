/*
 * Lists the lifecycle states that a payment-creation risk hold passes through.
 */
package com.selvero.xyxpos.core.data.payment

enum class PaymentCreationRiskHoldStatus {
    NOT_ACQUIRED,
    ACTIVE,
    RELEASED,
}
