/*
 * Packs the latest auto-open event, pending approval count and startup-readiness flag into one
 * Triple. combine uses it as its transform, so the collector receives all three together.
 */
package com.selvero.xyxpos.core.base

import com.selvero.xyxpos.core.data.order.OrderApprovalAutoOpenEvent

/**
 * 将 `autoOpenEvent` / `count` / readiness 组装成三元组。
 */
internal class ScreenContentApprovalEventCombiner :
    suspend (OrderApprovalAutoOpenEvent?, Int, Boolean) -> Triple<OrderApprovalAutoOpenEvent?, Int, Boolean> {
    override suspend fun invoke(
        event: OrderApprovalAutoOpenEvent?,
        count: Int,
        ready: Boolean
    ): Triple<OrderApprovalAutoOpenEvent?, Int, Boolean> = Triple(event, count, ready)
}
