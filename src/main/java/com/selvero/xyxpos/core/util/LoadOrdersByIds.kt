/*
 * Loads order entities for a set of ids within one shop by delegating to the order repository.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.order.OrderInfoEntity

internal class LoadOrdersByIds(
    private val orderIds: Collection<Long>,
    private val shopId: Long
) {
    suspend operator fun invoke(): List<OrderInfoEntity> = OrderUtil.repository.loadOrdersByIds(orderIds, shopId)
}
