/*
 * Tells the order sync bridge that a shop's committed payment data changed.
 */
package com.selvero.xyxpos.ordersystem.realdata

import com.selvero.xyxpos.core.data.order.OrderSyncBridge

private suspend fun notifyOrderPaymentChanged(shopId: Long) {
    OrderSyncBridge.notifyCommittedOrderPaymentDataChanged(shopId)
}
