/*
 * This is the single-order overload of loadOrderGoodsItems, and it reads straight from OrderUtil's
 * repository.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity

fun loadOrderGoodsItems(orderId: Long): List<OrderGoodsItemEntity> {
    return OrderUtil.repository.loadOrderGoodsItems(orderId)
}
