/*
 * Exception signalling an expired scan payment, with no message or cause.
 */
package com.selvero.xyxpos.core.data.payment

internal class ScanPaymentExpiredException : IllegalStateException()
