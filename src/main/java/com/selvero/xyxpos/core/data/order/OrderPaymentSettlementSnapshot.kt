/*
 * Holds settlement lines plus payment ids to exclude; retainUncommitted drops any line whose
 * payment id is in that excluded set.
 */
package com.selvero.xyxpos.core.data.order

data class OrderPaymentSettlementSnapshot(
    val lines: List<OrderSettlementPaymentLine>,
    /** 已处于终态或已有退款记录指向的收款条目；结算时排除。 */
    val terminalPaymentIds: Set<Long>,
) {
    fun retainUncommitted(lines: List<OrderSettlementPaymentLine>): List<OrderSettlementPaymentLine> =
        lines.filter { line -> line.paymentId !in terminalPaymentIds }
}
