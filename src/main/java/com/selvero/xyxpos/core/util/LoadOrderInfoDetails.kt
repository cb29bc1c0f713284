/*
 * Returns one order's OrderInfoDetailEntity list straight from OrderUtil's repository.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity

fun loadOrderInfoDetails(orderId: Long): List<OrderInfoDetailEntity> {
    return OrderUtil.repository.loadOrderInfoDetails(orderId)
}
