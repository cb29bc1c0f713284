/*
 * Fetches an order's pending QRIS session from the store, keyed by the shop id carried on the
 * payment result plus the given order id; the result may be null.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.payment.QrisPendingSession
import com.selvero.xyxpos.core.data.payment.QrisPendingSessionStore
import com.selvero.xyxpos.core.data.payment.RemotePaymentResult

/**
 * 读取订单在该门店下待确认的 QRIS 会话，用于状态检查。
 */
internal suspend fun loadStatusCheckSession(
    remotePayment: RemotePaymentResult,
    orderId: Long,
): QrisPendingSession? {
    return QrisPendingSessionStore.load(
        shopId = remotePayment.shopId,
        orderId = orderId,
    )
}
