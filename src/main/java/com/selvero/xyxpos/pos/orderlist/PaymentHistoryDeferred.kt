/*
 * Suspends to load an order's payment history lines by ID, delegating entirely to OrderUtil.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.data.order.OrderPaymentHistoryLine
import com.selvero.xyxpos.core.util.OrderUtil

internal suspend fun paymentHistoryDeferred(orderId: Long): List<OrderPaymentHistoryLine> =
    OrderUtil.loadPaymentHistoryLines(orderId)
