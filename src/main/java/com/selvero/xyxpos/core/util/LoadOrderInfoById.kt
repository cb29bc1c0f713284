/*
 * Fetches one order's info by id through OrderUtil's repository, and the result may be null.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.order.OrderInfoEntity

fun loadOrderInfoById(orderId: Long): OrderInfoEntity? =
    OrderUtil.repository.loadOrderInfoById(orderId)
