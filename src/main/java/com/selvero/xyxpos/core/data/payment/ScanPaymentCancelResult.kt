/*
 * Possible outcomes of cancelling a scan payment.
 */
package com.selvero.xyxpos.core.data.payment

enum class ScanPaymentCancelResult {
    CANCELED,
    ALREADY_PAID,
    EXPIRED,
}
