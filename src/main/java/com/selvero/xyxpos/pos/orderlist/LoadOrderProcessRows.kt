/*
 * Reads an order's process operation records by delegating to OrderUtil; it suspends, so call it
 * from a coroutine.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.data.order.OrderProcessEntity
import com.selvero.xyxpos.core.util.OrderUtil

/**
 * 读取订单过程操作记录。
 */
internal suspend fun loadOrderProcessRows(orderId: Long): List<OrderProcessEntity> {
    return OrderUtil.loadOrderProcesses(orderId)
}
