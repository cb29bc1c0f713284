/*
 * A predicate that reports whether a payment history line is refunded, for use with filter, count
 * or any.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.data.order.OrderPaymentHistoryLine

internal object RefundedSelector : (OrderPaymentHistoryLine) -> Boolean {
    override fun invoke(line: OrderPaymentHistoryLine): Boolean = line.refunded
}
