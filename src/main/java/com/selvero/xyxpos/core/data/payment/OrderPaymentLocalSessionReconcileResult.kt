/*
 * Possible outcomes when reconciling a local payment session's pending commit.
 */
package com.selvero.xyxpos.core.data.payment

enum class OrderPaymentLocalSessionReconcileResult {
    NO_PENDING_COMMIT,
    PAYMENT_COMMITTED,
    PAYMENT_NOT_COMMITTED,
    UNRESOLVED,
}
