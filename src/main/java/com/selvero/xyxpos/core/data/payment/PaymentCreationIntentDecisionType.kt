/*
 * The three transition outcomes: applied, replayed without change, or rejected.
 */
package com.selvero.xyxpos.core.data.payment

enum class PaymentCreationIntentDecisionType {
    APPLIED,
    IDEMPOTENT_REPLAY,
    CONFLICT,
}
