/*
 * Reads an order through the repository's separate state-check query and passes on a result that
 * may be null.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.order.OrderInfoEntity

fun loadOrderInfoForStateCheck(orderId: Long): OrderInfoEntity? {
    return OrderUtil.repository.loadOrderInfoForStateCheck(orderId)
}
