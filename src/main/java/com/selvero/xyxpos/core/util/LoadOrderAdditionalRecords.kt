/*
 * Returns an order's additional records straight from the repository held by OrderUtil, without
 * filtering them.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.order.OrderAdditionalRecordEntity

fun loadOrderAdditionalRecords(orderId: Long): List<OrderAdditionalRecordEntity> {
    return OrderUtil.repository.loadOrderAdditionalRecords(orderId)
}
