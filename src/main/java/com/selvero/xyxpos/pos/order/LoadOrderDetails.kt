/*
 * Returns an order's detail rows, preferring the committed snapshot's copy.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.order.OrderSyncBundle
import com.selvero.xyxpos.core.util.OrderUtil

internal suspend fun loadOrderDetails(orderId: Long, committedSnapshot: OrderSyncBundle?): List<OrderInfoDetailEntity> {
    // An empty snapshot list is kept as it is; only a null snapshot or null details triggers a
    // reload by id.
    return committedSnapshot?.details ?: OrderUtil.loadOrderInfoDetails(orderId)
}
