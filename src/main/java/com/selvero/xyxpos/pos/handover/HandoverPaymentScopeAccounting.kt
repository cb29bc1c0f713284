/*
 * Turns one payment record into the receipt, refund and change amounts it contributes to a
 * handover scope. The two timestamp helpers below pick which time places a payment or its original
 * receipt in a shift.
 */
package com.selvero.xyxpos.pos.handover

import java.math.BigDecimal

internal data class HandoverPaymentScopeAccounting(
    val receiptAmount: BigDecimal,
    val receiptCount: Int,
    val refundAmount: BigDecimal,
    val refundCount: Int,
    val changeAmount: BigDecimal = BigDecimal.ZERO,
) {
    /**
     * Same net formula the accumulators apply to their running sums.
     */
    val netAmount: BigDecimal
        get() = receiptAmount.subtract(refundAmount).subtract(changeAmount)

    val netCount: Int
        get() = (receiptCount - refundCount).coerceAtLeast(0)
}

/**
 * Example: a refund of 50 with confirmed change 5 and no `refundedAmount`. If the original receipt
 * is in scope, this gives receipt 50 (count 1), refund 45 (count 1) and change 5, so the net is 0.
 * If the original is out of scope, it gives receipt 0 (count 0), refund 45 and change 0.
 */
internal fun resolveHandoverPaymentScopeAccounting(
    paymentAmount: BigDecimal,
    refund: Boolean,
    originalReceiptInScope: Boolean,
    confirmedChangeAmount: BigDecimal = BigDecimal.ZERO,
    refundedAmount: BigDecimal? = null,
): HandoverPaymentScopeAccounting {
    // Taking the absolute value makes negative refund amounts count as positive magnitudes.
    val normalizedAmount = paymentAmount.abs()
    val amount = if (refund && !originalReceiptInScope) BigDecimal.ZERO else normalizedAmount
    val count = if (refund && !originalReceiptInScope) 0 else 1
    val normalizedRefundedAmount = when {
        !refund -> BigDecimal.ZERO
        refundedAmount != null -> refundedAmount
        else -> normalizedAmount.subtract(confirmedChangeAmount).max(BigDecimal.ZERO)
    }
    val refundCount = if (refund) 1 else 0
    val normalizedChange = when {
        !refund -> confirmedChangeAmount
        originalReceiptInScope -> confirmedChangeAmount
        else -> BigDecimal.ZERO
    }
    return HandoverPaymentScopeAccounting(
        receiptAmount = amount,
        receiptCount = count,
        refundAmount = normalizedRefundedAmount,
        refundCount = refundCount,
        changeAmount = normalizedChange,
    )
}

/**
 * A null or negative amount gives null. Otherwise the settlement time is used, falling back to the
 * original payment time.
 */
fun resolveHandoverOriginalReceiptTimeMillis(
    orderSettledAtMillis: Long?,
    originalPaymentAtMillis: Long?,
    paymentAmount: BigDecimal?,
): Long? {
    return if (paymentAmount == null || paymentAmount.signum() < 0) {
        null
    } else {
        orderSettledAtMillis ?: originalPaymentAtMillis
    }
}

/**
 * Refunds are placed by their own event time and sales by settlement time. Either may be null.
 */
fun resolveShiftHandoverAccountingTimeMillis(
    orderSettledAtMillis: Long?,
    paymentEventAtMillis: Long?,
    refund: Boolean,
): Long? {
    return if (refund) {
        paymentEventAtMillis
    } else {
        orderSettledAtMillis
    }
}
