/*
 * Handles a terminal QRIS payment result for a local pending session. It validates the source,
 * requires the session's order to match, and lets OrderPaymentResultDurabilityPolicy persist
 * before acknowledgement. The paid callback publishes through publishHandledPaymentResult, and the
 * not-paid callback resets and removes the session. Non-PAID results are published to the bridge
 * afterwards, and every result that gets this far is logged.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.payment.QrisPaymentResultBridge
import com.selvero.xyxpos.core.data.payment.QrisPaymentTerminalResult
import com.selvero.xyxpos.core.data.payment.QrisPendingSession
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.message.BusinessMessage

import kotlin.coroutines.CoroutineContext

/**
 * 在确认业务消息前持久化支付终态，并记录已交给本机未决会话的结果。
 */
internal suspend fun persistAndLogPaymentResult(
    session: QrisPendingSession,
    orderId: Long,
    paymentId: Long?,
    transactionId: String,
    result: QrisPaymentTerminalResult,
    message: BusinessMessage,
    execution: CoroutineContext,
    manager: MasterSlaveSyncManager,
    expectedShopToken: ShopDataScopeToken,
) {
    // This runs before anything is persisted, so a message from an invalid source changes no
    // state.
    OrderSyncTaskService.validateSource(execution, manager, expectedShopToken)
    require(session.orderId == orderId) { "PAYMENT_RESULT_PENDING_ORDER_MISMATCH" }
    OrderPaymentResultDurabilityPolicy.persistBeforeAck(
        pendingSession = session,
        paymentId = paymentId,
        transactionId = transactionId,
        result = result,
        completePaid = { latestSession ->
            publishHandledPaymentResult(
                message = message,
                orderId = orderId,
                paymentId = paymentId,
                transactionId = transactionId,
                handledSession = session,
                result = result,
                session = latestSession,
            )
        },
        completeNotPaid = {
            resetAndRemovePendingSession(session, orderId)
        },
    )
    // PAID is published from the completePaid callback, so this branch covers only the other
    // results.
    if (result != QrisPaymentTerminalResult.PAID) {
        QrisPaymentResultBridge.publish(
            shopId = message.shopId,
            orderId = orderId,
            paymentId = paymentId,
            transactionId = transactionId,
            source = session.source,
            result = result,
        )
    }
    CoreLogger.i(
        "OrderSyncTaskService",
        "支付终态已交给本机未决会话 orderId=$orderId paymentId=$paymentId result=$result",
    )
}
