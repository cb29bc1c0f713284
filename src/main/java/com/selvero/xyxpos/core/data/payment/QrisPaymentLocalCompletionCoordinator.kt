package com.selvero.xyxpos.core.data.payment

/**
 * Sessions never map to H5 or WEB sources.
 */
fun QrisSessionSource.toPaymentRequestSource(): PaymentRequestSource =
    when (this) {
        QrisSessionSource.POS -> PaymentRequestSource.POS
        QrisSessionSource.SELF -> PaymentRequestSource.SELF
    }
