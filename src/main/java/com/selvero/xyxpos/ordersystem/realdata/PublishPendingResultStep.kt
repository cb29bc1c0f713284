/*
 * Publishes a given QRIS terminal result for one order payment on the result bridge, taking its
 * source from the pending session.
 */
package com.selvero.xyxpos.ordersystem.realdata

import com.selvero.xyxpos.core.data.payment.QrisPaymentResultBridge
import com.selvero.xyxpos.core.data.payment.QrisPaymentTerminalResult
import com.selvero.xyxpos.core.data.payment.QrisPendingSession

internal suspend fun publishPendingResult(
    shopId: Long,
    orderId: Long,
    targetPaymentId: Long?,
    transactionId: String?,
    pendingTransactionId: String,
    pendingSession: QrisPendingSession,
    terminalResult: QrisPaymentTerminalResult
) {
    // Unlike the PAID path, a null targetPaymentId is passed through unchecked, and a null
    // transactionId falls back to pendingTransactionId.
    QrisPaymentResultBridge.publish(
        shopId = shopId,
        orderId = orderId,
        paymentId = targetPaymentId,
        transactionId = transactionId ?: pendingTransactionId,
        source = pendingSession.source,
        result = terminalResult
    )
}
