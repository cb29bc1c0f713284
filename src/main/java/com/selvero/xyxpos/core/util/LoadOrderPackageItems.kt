package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity

/**
 * Returns the repository list as is, with no filtering or logging.
 */
fun loadOrderPackageItems(orderId: Long): List<OrderPackageItemEntity> {
    return OrderUtil.repository.loadOrderPackageItems(orderId)
}
