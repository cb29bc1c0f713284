/*
 * Adds label as a tie-breaker after an existing ordering of settlement payment lines.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.OrderSettlementPaymentLine

import kotlin.comparisons.compareValues

internal class SettlementInputLabelComparator(
    private val previous: Comparator<OrderSettlementPaymentLine>,
) : Comparator<OrderSettlementPaymentLine> {
    /**
     * Any nonzero result from previous wins, and compareValues sorts a null label before any
     * non-null one.
     */
    override fun compare(
        left: OrderSettlementPaymentLine,
        right: OrderSettlementPaymentLine,
    ): Int = previous.compare(left, right).takeIf { it != 0 }
        ?: compareValues(left.label, right.label)
}
