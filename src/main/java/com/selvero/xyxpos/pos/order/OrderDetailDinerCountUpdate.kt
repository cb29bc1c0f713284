/*
 * Wraps one OrderUtil.updateOrderDinerNumber call for a fixed order and diner count, returning
 * whatever Boolean it reports.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.util.OrderUtil

internal class OrderDetailDinerCountUpdate(
    private val orderId: Long,
    private val dinerCount: Int
) {
    suspend operator fun invoke(): Boolean {
        return OrderUtil.updateOrderDinerNumber(
            orderId = orderId,
            dinerNumber = dinerCount
        )
    }
}
