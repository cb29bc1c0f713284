/*
 * Adds amount as a tie-breaker after an existing ordering of settlement payment lines.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.OrderSettlementPaymentLine

import kotlin.comparisons.compareValues

internal class SettlementInputAmountComparator(
    private val previous: Comparator<OrderSettlementPaymentLine>,
) : Comparator<OrderSettlementPaymentLine> {
    /**
     * Amount decides only when previous returns 0, for example on equal payment ids, so the
     * earlier comparator keeps priority.
     */
    override fun compare(
        left: OrderSettlementPaymentLine,
        right: OrderSettlementPaymentLine,
    ): Int = previous.compare(left, right).takeIf { it != 0 }
        ?: compareValues(left.amount, right.amount)
}
