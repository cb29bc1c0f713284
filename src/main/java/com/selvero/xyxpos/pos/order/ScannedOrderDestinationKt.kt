/*
 * Builds the scan target for an order, which always carries its ID; a list status mapped from the
 * lifecycle status is attached only when the order is terminal and within the list range.
 */
@file:JvmName("ScannedOrderDestinationKt")

package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderStatus

/**
 * 活动订单直达详情；终态订单仅在列表分页命中时携带状态。
 */
internal fun resolveScannedOrderDestination(
    orderId: Long,
    lifecycleStatus: OrderLifecycleStatus,
    withinListRange: Boolean,
): ScannedOrderDestination {
    return ScannedOrderDestination(
        orderId = orderId,
        listStatus = if (lifecycleStatus.isTerminal() && withinListRange) {
            StoreOrderStatus.fromLifecycleStatus(lifecycleStatus)
        } else {
            null
        },
    )
}
