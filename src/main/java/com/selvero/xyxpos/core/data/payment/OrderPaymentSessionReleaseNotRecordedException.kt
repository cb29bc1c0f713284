/*
 * Wraps a cause; when the release callback throws it, the local session is kept.
 */
package com.selvero.xyxpos.core.data.payment

class OrderPaymentSessionReleaseNotRecordedException(
    cause: Throwable
) : IllegalStateException("PAYMENT_SESSION_RELEASE_NOT_RECORDED", cause)
