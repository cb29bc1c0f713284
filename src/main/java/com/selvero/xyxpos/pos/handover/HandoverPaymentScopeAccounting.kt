package com.selvero.xyxpos.pos.handover

import java.math.BigDecimal

internal data class HandoverPaymentScopeAccounting(
    val receiptAmount: BigDecimal,
    val receiptCount: Int,
    val refundAmount: BigDecimal,
    val refundCount: Int,
    val changeAmount: BigDecimal = BigDecimal.ZERO,
) {
    val netAmount: BigDecimal
        get() = receiptAmount.subtract(refundAmount).subtract(changeAmount)

    /**
     * The count never drops below zero, even when refunds outnumber receipts; netAmount can.
     */
    val netCount: Int
        get() = (receiptCount - refundCount).coerceAtLeast(0)
}
