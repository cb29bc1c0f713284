/*
 * Signals through OrderSyncBridge that committed order payment data changed, scoped by the
 * nullable remote shop id given at construction.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.OrderSyncBridge

internal class NotifyCommittedOrderPaymentDataChanged(
    private val remoteShopId: Long?
) {
    suspend operator fun invoke() {
        OrderSyncBridge.notifyCommittedOrderPaymentDataChanged(remoteShopId)
    }
}
