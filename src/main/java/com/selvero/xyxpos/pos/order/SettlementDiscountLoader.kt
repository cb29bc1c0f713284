package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount
import com.selvero.xyxpos.core.util.OrderUtil

/**
 * The result is nullable, so callers must handle an order without a discount.
 */
suspend fun loadSettlementDiscount(orderId: Long): OrderSettlementDiscount? {
    return OrderUtil.loadOrderDiscount(orderId)
}
