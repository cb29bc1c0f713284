/*
 * Suspends to load an order's settlement discount through OrderUtil; the result is never null.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount
import com.selvero.xyxpos.core.util.OrderUtil

internal suspend fun discountDeferred(orderId: Long): OrderSettlementDiscount =
    OrderUtil.loadOrderDiscount(orderId)
