/*
 * Answers whether an order may be split, by delegating to OrderUtil.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.util.OrderUtil

internal suspend fun canSplitOrder(orderId: Long): Boolean {
    return OrderUtil.canSplitOrder(orderId)
}
