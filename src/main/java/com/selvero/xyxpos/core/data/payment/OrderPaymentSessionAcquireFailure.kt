/*
 * Enumerates the three reasons an acquire attempt can be denied, as read by requireGrantedOrThrow.
 */
package com.selvero.xyxpos.core.data.payment

enum class OrderPaymentSessionAcquireFailure {
    OCCUPIED,
    AUTHORITY_UNAVAILABLE,
    STATE_CHANGED
}
