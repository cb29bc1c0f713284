/*
 * Clears the remote-payment processing state and deletes the pending session. Both steps are keyed
 * by the session's shop, the order id and the remote payment id.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.payment.QrisPendingSession
import com.selvero.xyxpos.core.data.payment.QrisPendingSessionStore
import com.selvero.xyxpos.core.util.OrderUtil

/**
 * 重置远程支付处理状态，并移除本机未决会话。
 */
internal suspend fun resetAndRemovePendingSession(session: QrisPendingSession, orderId: Long) {
    // requireNotNull throws on a null remote payment id before the reset, so neither step runs.
    OrderUtil.resetRemotePaymentProcessing(
        shopId = session.shopId,
        orderId = orderId,
        paymentId = requireNotNull(session.remotePayment.id),
    )
    QrisPendingSessionStore.remove(
        shopId = session.shopId,
        orderId = orderId,
        paymentId = requireNotNull(session.remotePayment.id),
    )
}
