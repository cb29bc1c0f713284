/*
 * Reduces payment history to distinct cashier names in first-seen order. Refunded lines and blank
 * names are dropped, and any case or spacing variant of GUEST becomes a single GUEST entry.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.data.order.OrderPaymentHistoryLine

internal fun isStoreOrderGuestCheckout(createBy: String?): Boolean = createBy?.trim().equals("GUEST", ignoreCase = true)

fun resolveStoreOrderCashierNames(history: List<OrderPaymentHistoryLine>): List<String> {
    return history.asSequence()
        .filterNot(OrderPaymentHistoryLine::refunded)
        .map { it.operatorName.trim() }
        .filter(String::isNotEmpty)
        .map { operatorName ->
            if (isStoreOrderGuestCheckout(operatorName)) "GUEST" else operatorName
        }.distinct()
        .toList()
}
