/*
 * Suspends to load the goods items recorded for an order ID, delegating entirely to OrderUtil.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.util.OrderUtil

internal suspend fun goodsItemsDeferred(orderId: Long): List<OrderGoodsItemEntity> =
    OrderUtil.loadOrderGoodsItems(orderId)
