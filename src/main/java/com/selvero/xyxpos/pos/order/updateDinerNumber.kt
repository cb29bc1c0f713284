/*
 * Passes an order id and diner count to OrderUtil.updateOrderDinerNumber and returns its Boolean
 * result.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.util.OrderUtil

internal suspend fun updateDinerNumber(
    orderId: Long,
    dinerCount: Int,
): Boolean {
    return OrderUtil.updateOrderDinerNumber(
        orderId = orderId,
        dinerNumber = dinerCount,
    )
}
