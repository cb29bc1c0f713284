/*
 * For a handled paid result, this publishes the scan-payment projection from the latest session,
 * then publishes the result to the bridge, then completes the projection.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.payment.QrisPaymentResultBridge
import com.selvero.xyxpos.core.data.payment.QrisPaymentTerminalResult
import com.selvero.xyxpos.core.data.payment.QrisPendingSession
import com.selvero.xyxpos.core.data.payment.RemoteConfirmedPaymentProjectionCoordinator
import com.selvero.xyxpos.sync.message.BusinessMessage

/**
 * 发布已处理会话的支付终态，并完成扫码支付投影。
 */
internal suspend fun publishHandledPaymentResult(
    message: BusinessMessage,
    orderId: Long,
    paymentId: Long?,
    transactionId: String,
    handledSession: QrisPendingSession,
    result: QrisPaymentTerminalResult,
    session: QrisPendingSession,
) {
    RemoteConfirmedPaymentProjectionCoordinator.publishScanPayment(session)
    // The source comes from handledSession, the session this message was matched to, not from the
    // latest one.
    QrisPaymentResultBridge.publish(
        shopId = message.shopId,
        orderId = orderId,
        paymentId = paymentId,
        transactionId = transactionId,
        source = handledSession.source,
        result = result,
    )
    RemoteConfirmedPaymentProjectionCoordinator.completeScanPaymentProjection(session)
}
