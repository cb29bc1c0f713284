/*
 * Net totals and the latest paid time of the shift's business payments.
 */
package com.selvero.xyxpos.pos.handover

import java.math.BigDecimal

data class ShiftHandoverBusinessPaymentSummary(
    val netAmount: BigDecimal,
    val memberBalanceNetAmount: BigDecimal,
    val latestPaidTimeMillis: Long?,
)
