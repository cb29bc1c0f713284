/*
 * Error for an invalid replacement payment; it keeps the rejected payment, and its message starts
 * with QRIS_REPLACEMENT_INVALID.
 */
package com.selvero.xyxpos.core.data.payment

class QrisPaymentReplacementInvalidException(
    val replacementPayment: RemotePaymentResult,
    reason: String
) : IllegalStateException("QRIS_REPLACEMENT_INVALID:$reason")
