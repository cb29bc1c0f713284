/*
 * Passes the order id straight to OrderUtil.loadOrderDiscount and returns its result unchanged,
 * without caching or fallback.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount
import com.selvero.xyxpos.core.util.OrderUtil

/**
 * Loads the order's recorded settlement discount.
 */
suspend fun loadSettlementDiscount(orderId: Long): OrderSettlementDiscount {
    return OrderUtil.loadOrderDiscount(orderId)
}
