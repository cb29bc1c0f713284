/*
 * Returns the id of the desk's loaded order, or null without a desk or order.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.util.OrderUtil

internal suspend fun loadOrderIdForDesk(deskId: Long?): Long? {
    val currentDeskId = deskId ?: return null
    return OrderUtil.loadOrder(currentDeskId)?.id
}
