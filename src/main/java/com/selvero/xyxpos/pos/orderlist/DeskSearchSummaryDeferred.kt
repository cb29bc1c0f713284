/*
 * Fetches one order's desk search summary by calling OrderUtil's batch loader with a
 * single-element list.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.data.order.OrderDeskSearchSummary
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.util.OrderUtil

/**
 * The result is null when the returned map has no entry keyed by orderId.
 */
internal suspend fun deskSearchSummaryDeferred(
    orderInfo: OrderInfoEntity,
    expectedShopId: Long,
    orderId: Long
): OrderDeskSearchSummary? =
    OrderUtil.loadOrderDeskSearchSummaries(listOf(orderInfo), expectedShopId)[orderId]
