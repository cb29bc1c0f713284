/*
 * Loads an order's remark by id, giving an empty string when the id, order or remark is missing.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.util.OrderUtil

internal suspend fun loadRemarkForOrder(loadedOrderId: Long?): String {
    val currentOrderId = loadedOrderId ?: return ""
    return OrderUtil.loadOrderById(currentOrderId)?.remark.orEmpty()
}
