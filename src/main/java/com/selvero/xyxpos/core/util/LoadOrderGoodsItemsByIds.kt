/*
 * This overload of loadOrderGoodsItems takes several order ids and returns the goods items as one
 * list.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity

fun loadOrderGoodsItems(orderIds: Collection<Long>): List<OrderGoodsItemEntity> {
    return OrderUtil.repository.loadOrderGoodsItems(orderIds)
}
