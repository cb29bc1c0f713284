/*
 * Picks the lowest positive order id, other than the current one, whose status is not terminal,
 * and returns null when none qualifies. For example, with current 3, id 5 settled, and ids 9 and 7
 * open, it yields 7.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus

internal object OrderGroupCompletionResolver {
    private val terminalStatuses = setOf(
        OrderLifecycleStatus.SETTLE,
        OrderLifecycleStatus.REFUSE,
        OrderLifecycleStatus.CANCEL,
        OrderLifecycleStatus.RETURN,
        OrderLifecycleStatus.VOID
    )

    fun resolveNextUnfinishedOrderId(
        currentOrderId: Long,
        orderStatuses: List<Pair<Long, OrderLifecycleStatus>>
    ): Long? {
        return orderStatuses.asSequence().filter { (orderId, status) ->
                orderId > 0 && orderId != currentOrderId && status !in terminalStatuses
            }
            .distinctBy { (orderId, _) -> orderId }
            .minByOrNull { (orderId, _) -> orderId }
            ?.first
    }
}
