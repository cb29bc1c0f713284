/*
 * Seven states for member payment availability, from SELECT_MEMBER through READY.
 */
package com.selvero.xyxpos.pos.bean.order

enum class MemberPaymentAvailability {
    SELECT_MEMBER,
    LOADING,
    DISABLED,
    UNAVAILABLE,
    INVALID_AMOUNT,
    INSUFFICIENT,
    READY
}
