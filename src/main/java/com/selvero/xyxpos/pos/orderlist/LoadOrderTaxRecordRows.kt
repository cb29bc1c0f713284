/*
 * Reads an order's tax receipt records by delegating to OrderUtil; it suspends, so call it from a
 * coroutine.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.data.order.OrderTaxRecordEntity
import com.selvero.xyxpos.core.util.OrderUtil

/**
 * 读取订单税票记录。
 */
internal suspend fun loadOrderTaxRecordRows(orderId: Long): List<OrderTaxRecordEntity> {
    return OrderUtil.loadOrderTaxRecords(orderId)
}
