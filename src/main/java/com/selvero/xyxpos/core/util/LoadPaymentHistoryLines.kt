/*
 * Exposes an order's payment history lines as a suspend callable backed by the shared repository.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.order.OrderPaymentHistoryLine

internal class LoadPaymentHistoryLines(
    private val orderId: Long
) {
    suspend operator fun invoke(): List<OrderPaymentHistoryLine> = OrderUtil.repository.loadPaymentHistoryLines(orderId)
}
