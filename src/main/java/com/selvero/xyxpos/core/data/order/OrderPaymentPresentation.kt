/*
 * Pairs an order's received payment lines with its payment history lines.
 */
package com.selvero.xyxpos.core.data.order

data class OrderPaymentPresentation(
    val receivedPayments: List<OrderSettlementPaymentLine>,
    val history: List<OrderPaymentHistoryLine>,
)
