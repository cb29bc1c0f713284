/*
 * Returns the pending-void order ids for the expected shop, read from ConfirmedLocalMutation.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation

private suspend fun loadIncrementalPendingVoidIds(
    expectedShopId: Long
): Set<Long> {
    return ConfirmedLocalMutation.pendingVoidOrderIds(expectedShopId)
}
