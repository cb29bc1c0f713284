/*
 * Decides from an order's stored status string whether it is closed and must leave the KDS queue.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus

/**
 * 判断订单是否不再允许出现在当前 KDS 活跃队列中。
 *
 * 包含：已拒单、已取消、已退。
 */
object KdsActiveQueuePolicy {
    fun isClosed(orderStatus: String?): Boolean {
        val status = OrderLifecycleStatus.fromStorageValue(orderStatus)
        // Any other parsed status returns false.
        return status in setOf(
            OrderLifecycleStatus.REFUSE,
            OrderLifecycleStatus.CANCEL,
            OrderLifecycleStatus.RETURN
        )
    }
}
