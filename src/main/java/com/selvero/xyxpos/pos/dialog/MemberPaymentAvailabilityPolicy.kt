package com.selvero.xyxpos.pos.dialog

import com.selvero.xyxpos.pos.bean.order.MemberPaymentAvailability
import com.selvero.xyxpos.pos.bean.order.OrderMemberPaymentDialogUiState
import java.math.BigDecimal

/**
 * Checks member selection, loading, disabled state and a usable balance before validating
 * the amount against the remaining amount and the available balance.
 */
fun OrderMemberPaymentDialogUiState.paymentAvailability(
    amount: BigDecimal,
): MemberPaymentAvailability {
    val balance = availableBalance

    // Order matters: the first match wins, so a disabled member without balance reports DISABLED,
    // not UNAVAILABLE.
    return when {
        memberId == null -> MemberPaymentAvailability.SELECT_MEMBER
        memberLoading -> MemberPaymentAvailability.LOADING
        memberDisabled -> MemberPaymentAvailability.DISABLED
        balance == null || !memberUsable -> MemberPaymentAvailability.UNAVAILABLE
        // Zero is invalid; an amount equal to the remaining amount passes.
        amount <= BigDecimal.ZERO || amount > remainingAmount -> MemberPaymentAvailability.INVALID_AMOUNT
        // An amount equal to the balance is READY.
        amount > balance -> MemberPaymentAvailability.INSUFFICIENT
        else -> MemberPaymentAvailability.READY
    }
}
