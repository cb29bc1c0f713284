/*
 * Notifies imported-order listeners through OrderSyncBridge for the order id given at
 * construction.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.OrderSyncBridge

internal class NotifyRemoteOrderImported(
    private val orderId: Long
) {
    suspend operator fun invoke() {
        OrderSyncBridge.notifyRemoteOrderImportedListenersOnly(orderId)
    }
}
