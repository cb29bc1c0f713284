/*
 * Delegates to OrderUtil to load desk search summaries for a batch of order entities under one
 * shop token, returned as a map keyed by Long.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.data.order.OrderDeskSearchSummary
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.util.OrderUtil

private suspend fun loadDeskSearchSummaries(
    orderEntities: List<OrderInfoEntity>,
    shopToken: Long
): Map<Long, OrderDeskSearchSummary> {
    return OrderUtil.loadOrderDeskSearchSummaries(
        orderEntities,
        shopToken
    )
}
