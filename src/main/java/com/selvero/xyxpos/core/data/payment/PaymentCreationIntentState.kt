/*
 * Lifecycle states of a payment-creation intent; the state machine gives SUCCEEDED, EXPIRED and
 * CANCELED no next state.
 */
package com.selvero.xyxpos.core.data.payment

enum class PaymentCreationIntentState {
    PREPARED,
    REQUESTING,
    REMOTE_BOUND,
    SUCCEEDED,
    EXPIRED,
    CANCELED,
}
