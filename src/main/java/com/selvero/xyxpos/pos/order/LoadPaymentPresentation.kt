/*
 * Fetches an order's payment presentation through OrderUtil; the result is never null.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.order.OrderPaymentPresentation
import com.selvero.xyxpos.core.util.OrderUtil

internal suspend fun loadPaymentPresentation(orderId: Long): OrderPaymentPresentation {
    return OrderUtil.loadPaymentPresentation(orderId)
}
