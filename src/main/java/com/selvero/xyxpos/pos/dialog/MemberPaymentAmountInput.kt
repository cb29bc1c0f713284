package com.selvero.xyxpos.pos.dialog

import java.math.BigDecimal

/**
 * Returns [candidate] when it parses as an amount not above the remaining amount; otherwise keeps
 * [current], calling [onExceeded] when the amount is too large.
 */
fun acceptMemberPaymentAmountInput(
    current: String,
    candidate: String,
    remainingAmount: BigDecimal,
    onExceeded: () -> Unit,
): String {
    // Input that does not parse as a decimal keeps the current value.
    val amount = candidate.toBigDecimalOrNull() ?: return current
    // A negative remaining amount counts as zero; e.g. remaining -3, input "1" is rejected.
    if (amount > remainingAmount.coerceAtLeast(BigDecimal.ZERO)) {
        onExceeded()
        return current
    }
    return candidate
}
