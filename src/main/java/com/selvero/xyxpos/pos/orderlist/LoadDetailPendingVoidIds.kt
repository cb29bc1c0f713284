/*
 * Fetches from ConfirmedLocalMutation the ids of orders with a pending void for the expected shop.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation

private suspend fun loadDetailPendingVoidIds(expectedShopId: Long): Set<Long> {
    return ConfirmedLocalMutation.pendingVoidOrderIds(expectedShopId)
}
