/*
 * Reads the stored QRIS pending session for one order, keyed by the payment result's shop id and
 * the order id. It returns the store's result, which may be null.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.payment.QrisPendingSession
import com.selvero.xyxpos.core.data.payment.QrisPendingSessionStore
import com.selvero.xyxpos.core.data.payment.RemotePaymentResult

internal suspend fun loadPersistedPaidSession(
    remotePayment: RemotePaymentResult,
    orderId: Long,
): QrisPendingSession? =
    QrisPendingSessionStore.load(
        shopId = remotePayment.shopId,
        orderId = orderId,
    )
