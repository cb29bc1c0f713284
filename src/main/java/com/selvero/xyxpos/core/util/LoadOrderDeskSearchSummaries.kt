/*
 * Builds desk search summaries for a collection of orders within one shop by passing both
 * arguments to OrderUtil's repository. The map it returns is keyed by Long.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.order.OrderDeskSearchSummary
import com.selvero.xyxpos.core.data.order.OrderInfoEntity

fun loadOrderDeskSearchSummaries(
    orders: Collection<OrderInfoEntity>,
    shopId: Long
): Map<Long, OrderDeskSearchSummary> {
    return OrderUtil.repository.loadOrderDeskSearchSummaries(orders, shopId)
}
