/*
 * Returns an order's goods item rows, preferring the committed snapshot's list.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderSyncBundle
import com.selvero.xyxpos.core.util.OrderUtil

internal suspend fun loadOrderGoodsItems(orderId: Long, committedSnapshot: OrderSyncBundle?): List<OrderGoodsItemEntity> {
    // Only a null snapshot or a null items list triggers an OrderUtil load.
    return committedSnapshot?.items ?: OrderUtil.loadOrderGoodsItems(orderId)
}
