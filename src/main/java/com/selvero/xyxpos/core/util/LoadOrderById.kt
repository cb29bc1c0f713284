/*
 * Fetches one order by id from OrderUtil's repository and returns its nullable result unchanged.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.order.OrderInfoEntity

fun loadOrderById(orderId: Long): OrderInfoEntity? =
    OrderUtil.repository.loadOrderById(orderId)
