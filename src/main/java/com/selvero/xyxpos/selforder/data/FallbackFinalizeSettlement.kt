/*
 * Returns null when the order cannot be loaded, and otherwise whether it should auto-settle.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.util.OrderUtil

internal suspend fun SelfPaymentRepository.fallbackFinalizeSettlement(orderId: Long): Boolean? {
    val order = OrderUtil.loadOrderById(orderId) ?: return null
    return order.shouldAutoSettle()
}
