/*
 * Offers two ways to load package items: a plain function for one order, and an internal invokable
 * class that holds several order ids.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity

fun loadOrderPackageItems(orderId: Long): List<OrderPackageItemEntity> {
    return OrderUtil.repository.loadOrderPackageItems(orderId)
}

internal class LoadOrderPackageItems(
    private val orderIds: Collection<Long>
) {
    /**
     * This call suspends, so callers need a coroutine, unlike the plain function above.
     */
    suspend operator fun invoke(): List<OrderPackageItemEntity> = OrderUtil.repository.loadOrderPackageItems(orderIds)
}
