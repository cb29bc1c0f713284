/*
 * Publishes a PAID QRIS result for one order payment on the result bridge, tagged with the pending
 * session's source.
 */
package com.selvero.xyxpos.ordersystem.realdata

import com.selvero.xyxpos.core.data.payment.QrisPaymentResultBridge
import com.selvero.xyxpos.core.data.payment.QrisPaymentTerminalResult
import com.selvero.xyxpos.core.data.payment.QrisSessionSource

internal suspend fun publishPaidResult(
    shopId: Long,
    orderId: Long,
    targetPaymentId: Long?,
    transactionId: String?,
    pendingTransactionId: String,
    pendingSource: QrisSessionSource
) {
    // requireNotNull throws IllegalArgumentException before anything is published if
    // targetPaymentId is null, and a null transactionId falls back to pendingTransactionId.
    QrisPaymentResultBridge.publish(
        shopId = shopId,
        orderId = orderId,
        paymentId = requireNotNull(targetPaymentId),
        transactionId = transactionId ?: pendingTransactionId,
        source = pendingSource,
        result = QrisPaymentTerminalResult.PAID
    )
}
