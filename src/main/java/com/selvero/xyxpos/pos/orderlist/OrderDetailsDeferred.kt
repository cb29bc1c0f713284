/*
 * Suspends to load the detail records of an order by ID, delegating entirely to OrderUtil.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.util.OrderUtil

internal suspend fun orderDetailsDeferred(orderId: Long): List<OrderInfoDetailEntity> =
    OrderUtil.loadOrderInfoDetails(orderId)
