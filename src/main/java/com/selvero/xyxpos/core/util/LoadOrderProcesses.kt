/*
 * Wraps the order repository's process lookup for one order as a callable object.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.order.OrderProcessEntity

internal class LoadOrderProcesses(
    private val orderId: Long
) {
    suspend operator fun invoke(): List<OrderProcessEntity> = OrderUtil.repository.loadOrderProcesses(orderId)
}
