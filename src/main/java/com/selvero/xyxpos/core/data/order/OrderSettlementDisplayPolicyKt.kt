/*
 * Shows calculated totals until the lifecycle is terminal and a recorded summary exists. After
 * that it shows the recorded totals with the current receipts, so due 100 and received 120 leave 0
 * remaining.
 */
@file:JvmName("OrderSettlementDisplayPolicyKt")

package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

fun resolveOrderSettlementForDisplay(
    lifecycle: OrderLifecycleStatus,
    recorded: OrderSettlementSummary?,
    calculated: OrderSettlementSummary
): OrderSettlementSummary = if (!lifecycle.isTerminal() || recorded == null) {
    calculated
} else {
    recorded.copy(
        receivedRows = calculated.receivedRows,
        receivedAmount = calculated.receivedAmount,
        remainingAmount = (recorded.totalDueAmount - calculated.receivedAmount).max(BigDecimal.ZERO)
    )
}
