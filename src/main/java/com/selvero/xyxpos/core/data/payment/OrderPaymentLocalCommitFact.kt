/*
 * Outcome of matching a stored payment against the expected shop, order and payment ids.
 */
package com.selvero.xyxpos.core.data.payment

enum class OrderPaymentLocalCommitFact {
    MATCHING_PAYMENT_COMMITTED,
    MATCHING_PAYMENT_NOT_COMMITTED,
    IDENTITY_CONFLICT,
}
