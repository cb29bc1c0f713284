/*
 * A selector that gives a payment history line's target payment id, or null, for use with
 * mapNotNull or groupBy.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.data.order.OrderPaymentHistoryLine

internal object TargetPaymentIdSelector : (OrderPaymentHistoryLine) -> Long? {
    override fun invoke(line: OrderPaymentHistoryLine): Long? = line.targetPaymentId
}
