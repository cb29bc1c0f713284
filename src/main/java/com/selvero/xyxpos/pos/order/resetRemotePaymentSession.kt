/*
 * Clears a remote payment attempt in two steps: it resets the processing state for the shop, order
 * and payment through OrderUtil, then removes the matching stored QRIS pending session.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.payment.QrisPendingSessionStore
import com.selvero.xyxpos.core.data.payment.RemotePaymentResult
import com.selvero.xyxpos.core.util.OrderUtil

internal suspend fun resetRemotePaymentSession(
    remotePayment: RemotePaymentResult,
    orderId: Long,
    requiredPaymentId: Long,
) {
    OrderUtil.resetRemotePaymentProcessing(
        shopId = remotePayment.shopId,
        orderId = orderId,
        paymentId = requiredPaymentId,
    )
    // If the reset throws, this removal does not run.
    QrisPendingSessionStore.remove(
        shopId = remotePayment.shopId,
        orderId = orderId,
        paymentId = requiredPaymentId,
    )
}
