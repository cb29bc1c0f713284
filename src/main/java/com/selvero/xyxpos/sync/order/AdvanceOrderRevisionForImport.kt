/*
 * Advances one order's revision through OrderSyncBridge, passing its id as a one-element list plus
 * the nullable remote shop id.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.OrderSyncBridge

internal class AdvanceOrderRevisionForImport(
    private val orderId: Long,
    private val remoteShopId: Long?
) {
    suspend operator fun invoke() {
        OrderSyncBridge.advanceOrderRevision(listOf(orderId), remoteShopId)
    }
}
