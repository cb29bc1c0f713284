package com.selvero.xyxpos.sync.payment

import com.selvero.xyxpos.core.data.order.OrderPaymentCommitInput
import com.selvero.xyxpos.core.data.payment.OrderPaymentCommitBindingPolicy
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionAcquireFailure

internal fun nextPaymentSessionStateVersion(current: Long): Long {
    // Long.MAX_VALUE is rejected so the increment cannot overflow; for example, 5 becomes 6.
    require(current in 0L until Long.MAX_VALUE) {
        "支付租约状态版本已耗尽或非法 current=$current"
    }
    return current + 1L
}

internal fun resolvePaymentSessionAcquireFailure(
    state: OrderPaymentSessionLeaseState,
    nowMillis: Long
): OrderPaymentSessionAcquireFailure = when {
    // An expiry equal to now counts as expired. An expired or missing lease reports STATE_CHANGED,
    // not OCCUPIED.
    state.lease?.expiresAtMillis?.let { it > nowMillis } == true -> OrderPaymentSessionAcquireFailure.OCCUPIED
    else -> OrderPaymentSessionAcquireFailure.STATE_CHANGED
}

internal fun paymentCommitBindingMatches(
    previous: OrderPaymentSessionLeaseState,
    sourceSn: String,
    input: OrderPaymentCommitInput,
    nowMillis: Long
): Boolean = (previous.lease == null || (previous.lease.holderSn == sourceSn && previous.lease.sessionId == input.sessionId)) &&
    OrderPaymentCommitBindingPolicy.matches(previous.toMutationBarrierProjection(), sourceSn, input, nowMillis)
