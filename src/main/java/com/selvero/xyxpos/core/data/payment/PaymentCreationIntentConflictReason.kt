/*
 * Lists the distinct kinds of payment-creation intent conflict.
 */
package com.selvero.xyxpos.core.data.payment

enum class PaymentCreationIntentConflictReason {
    ATTEMPT_ID_CONFLICT,
    ATTEMPT_BINDING_MISMATCH,
    REMOTE_PAYMENT_BINDING_MISMATCH,
    INITIAL_STATE_MUST_BE_PREPARED,
    ILLEGAL_STATE_TRANSITION,
}
