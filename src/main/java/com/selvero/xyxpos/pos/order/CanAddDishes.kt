/*
 * Answers whether dishes may be added, by delegating to OrderUtil.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.util.OrderUtil

internal suspend fun canAddDishes(orderId: Long): Boolean {
    return OrderUtil.canAddDishes(orderId)
}
