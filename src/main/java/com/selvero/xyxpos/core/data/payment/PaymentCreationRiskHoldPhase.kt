/*
 * Lists the phases a payment-creation risk hold can be in.
 */
package com.selvero.xyxpos.core.data.payment

enum class PaymentCreationRiskHoldPhase {
    CREATION_RESERVED,
    REMOTE_BOUND,
}
