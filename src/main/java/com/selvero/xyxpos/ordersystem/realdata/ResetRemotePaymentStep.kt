/*
 * Clears remote processing for one order payment, then removes its pending QRIS session, both
 * keyed by shop, order and payment.
 */
package com.selvero.xyxpos.ordersystem.realdata

import com.selvero.xyxpos.core.data.payment.QrisPendingSessionStore
import com.selvero.xyxpos.core.util.OrderUtil

internal suspend fun resetRemotePayment(
    shopId: Long,
    orderId: Long,
    targetPaymentId: Long
) {
    OrderUtil.resetRemotePaymentProcessing(shopId, orderId, targetPaymentId)
    QrisPendingSessionStore.remove(shopId, orderId, targetPaymentId)
}
