/*
 * Returns an order's package item rows, preferring the committed snapshot's list over OrderUtil.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.order.OrderSyncBundle
import com.selvero.xyxpos.core.util.OrderUtil

internal suspend fun loadOrderPackageItems(orderId: Long, committedSnapshot: OrderSyncBundle?): List<OrderPackageItemEntity> {
    // An empty snapshot list is returned as it is, not reloaded.
    return committedSnapshot?.packageItems ?: OrderUtil.loadOrderPackageItems(orderId)
}
