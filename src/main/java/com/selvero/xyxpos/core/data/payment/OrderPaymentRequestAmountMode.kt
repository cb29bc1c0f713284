/*
 * Enumerates three modes for a payment request's amount; no behaviour is attached here.
 */
package com.selvero.xyxpos.core.data.payment

enum class OrderPaymentRequestAmountMode {
    WITHIN_REMAINING,
    CASH_TENDER,
    NON_CASH_TENDER
}
