/*
 * Holds a member's cumulative top-up and gift totals, and their sum as the stored amount.
 */
package com.selvero.xyxpos.core.data.member

import java.math.BigDecimal

data class MemberBalanceHistorySummary(
    val cumulativeTopUpAmount: BigDecimal,
    val cumulativeGiftAmount: BigDecimal
) {
    val totalStoredAmount: BigDecimal
        get() = cumulativeTopUpAmount.add(cumulativeGiftAmount)
}
