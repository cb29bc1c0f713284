/*
 * Suspends to load the package items of an order by ID, delegating entirely to OrderUtil.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.util.OrderUtil

internal suspend fun packageItemsDeferred(orderId: Long): List<OrderPackageItemEntity> =
    OrderUtil.loadOrderPackageItems(orderId)
