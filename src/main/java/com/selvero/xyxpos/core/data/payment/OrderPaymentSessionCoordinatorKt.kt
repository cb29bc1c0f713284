/*
 * Turns a denied acquire result into an exception, so callers continue only after a grant.
 */
@file:JvmName("OrderPaymentSessionCoordinatorKt")

package com.selvero.xyxpos.core.data.payment

fun OrderPaymentSessionAcquireResult.requireGrantedOrThrow() {
    if (granted) return
    // Only OCCUPIED gets its own exception; every other reason, including null, falls through to
    // the generic unavailable exception.
    when (failure) {
        OrderPaymentSessionAcquireFailure.OCCUPIED -> throw OrderPaymentSessionOccupiedException()
        OrderPaymentSessionAcquireFailure.AUTHORITY_UNAVAILABLE,
        OrderPaymentSessionAcquireFailure.STATE_CHANGED,
        null -> Unit
    }
    throw OrderPaymentSessionUnavailableException()
}
