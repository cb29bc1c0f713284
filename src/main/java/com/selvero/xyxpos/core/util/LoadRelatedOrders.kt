/*
 * Loads orders related to a given order id through the shared order repository.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.order.OrderInfoEntity

internal class LoadRelatedOrders(
    private val orderId: Long
) {
    suspend operator fun invoke(): List<OrderInfoEntity> = OrderUtil.repository.loadRelatedOrders(orderId)
}
