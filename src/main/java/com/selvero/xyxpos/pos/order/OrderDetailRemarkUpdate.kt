/*
 * Forwards one order's remark to OrderUtil.updateOrderRemark, with no result returned to the
 * caller.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.util.OrderUtil

internal class OrderDetailRemarkUpdate(
    private val orderId: Long,
    private val remark: String
) {
    suspend operator fun invoke() {
        OrderUtil.updateOrderRemark(orderId = orderId, remark = remark)
    }
}
