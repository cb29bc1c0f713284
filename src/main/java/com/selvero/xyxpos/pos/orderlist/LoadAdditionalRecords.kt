/*
 * Suspends while OrderUtil loads the additional records stored against a single order id.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.data.order.OrderAdditionalRecordEntity
import com.selvero.xyxpos.core.util.OrderUtil

internal suspend fun loadAdditionalRecords(orderId: Long): List<OrderAdditionalRecordEntity> {
    return OrderUtil.loadOrderAdditionalRecords(orderId)
}
