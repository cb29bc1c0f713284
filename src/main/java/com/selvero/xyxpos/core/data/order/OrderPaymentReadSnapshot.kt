/*
 * Pairs an order's payment settlement snapshot with its payment history lines.
 */
package com.selvero.xyxpos.core.data.order

data class OrderPaymentReadSnapshot(
    val settlement: OrderPaymentSettlementSnapshot,
    val history: List<OrderPaymentHistoryLine>,
)
