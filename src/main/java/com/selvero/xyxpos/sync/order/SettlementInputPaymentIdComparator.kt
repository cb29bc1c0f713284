/*
 * Orders settlement payment lines by payment id alone and takes no earlier comparator.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.OrderSettlementPaymentLine

import kotlin.comparisons.compareValues

internal class SettlementInputPaymentIdComparator : Comparator<OrderSettlementPaymentLine> {
    /**
     * A null id counts as Long.MAX_VALUE, so ids 5, null, 3 sort as 3, 5, null.
     */
    override fun compare(
        left: OrderSettlementPaymentLine,
        right: OrderSettlementPaymentLine,
    ): Int = compareValues(left.paymentId ?: Long.MAX_VALUE, right.paymentId ?: Long.MAX_VALUE)
}
