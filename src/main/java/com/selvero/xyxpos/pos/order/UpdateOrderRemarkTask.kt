/*
 * Saves an order's remark via OrderUtil; the remark handler runs it on the IO dispatcher.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.util.OrderUtil

internal suspend fun updateOrderRemarkTask(
    orderId: Long,
    remark: String,
) {
    OrderUtil.updateOrderRemark(orderId, remark)
}
