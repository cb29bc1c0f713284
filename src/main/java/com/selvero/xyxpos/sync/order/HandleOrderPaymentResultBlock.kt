/*
 * Turns an incoming payment-result message into one of two outcomes: completing a pending QRIS
 * session, or asking the source device for a fresh copy of the order. The JSON body must carry a
 * positive order id, at least one remote payment identity and a known terminal result. The pending
 * session is then looked up by that identity. The source check runs on entry, again after the
 * lookup, and once more inside the refresh branch, so routing relies on a check made after parsing
 * rather than only the first one.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderRecoveryCommands
import com.selvero.xyxpos.core.data.payment.QrisPaymentTerminalResult
import com.selvero.xyxpos.core.data.payment.QrisPendingSessionStore
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.message.BusinessMessage
import kotlin.coroutines.CoroutineContext
import org.json.JSONObject

/**
 * 处理支付结果消息：校验来源与载荷，再交由路由策略决定完成原订单或仅刷新快照。
 */
internal suspend fun handleOrderPaymentResultBlock(
    message: BusinessMessage,
    execution: CoroutineContext,
    manager: MasterSlaveSyncManager,
    expectedShopToken: ShopDataScopeToken,
    database: CoreRoomDatabase
) {
    // Runs before the body is read, so the source is checked before any parsing.
    OrderSyncTaskService.validateOrderPaymentResultSource(execution, manager, expectedShopToken)
    val payload = JSONObject(message.body)
    // With org.json, getLong throws if the key is missing or not numeric; the next check also
    // rejects zero and negative ids.
    val orderId = payload.getLong("orderId")
    if (orderId <= 0L) {
        throw IllegalArgumentException("PAYMENT_RESULT_ORDER_ID_INVALID")
    }
    // A missing, zero or negative paymentId becomes null, e.g. -5 gives null.
    val paymentId = payload.optLong("paymentId", 0L)
        .takeIf { it > 0L }
    // optString gives an empty string for a missing key, so absent, empty and whitespace-only ids
    // all become null.
    val transactionId = payload.optString("transactionId")
        .trim()
        .takeIf { it.isNotBlank() }
    // Either identity is enough, but at least one is needed to find the session.
    if (paymentId == null && transactionId == null) {
        throw IllegalArgumentException("PAYMENT_RESULT_IDENTITY_MISSING")
    }
    // A missing or unknown status fails with IllegalStateException, unlike the
    // IllegalArgumentException used for the checks above.
    val result = QrisPaymentTerminalResult.fromValue(payload.optString("result"))
        ?: throw IllegalStateException("PAYMENT_RESULT_STATUS_INVALID")
    val session = QrisPendingSessionStore.findByRemotePayment(
        paymentId = paymentId,
        transactionId = transactionId
    )
    // Checks the source again after the lookup, just before any state changes.
    OrderSyncTaskService.validateOrderPaymentResultSource(execution, manager, expectedShopToken)
    // The policy picks the callback: completePending persists the result with a non-null
    // transaction id via orEmpty(); requestSnapshot checks the source again, marks the message so
    // it is not relayed after local handling, then requests the order from the source with a
    // validation callback.
    OrderPaymentResultRoutingPolicy.handle(
        pendingSession = session,
        completePending = { pending ->
            persistAndLogPaymentResult(
                session = pending,
                orderId = orderId,
                paymentId = paymentId,
                transactionId = transactionId.orEmpty(),
                result = result,
                message = message,
                execution = execution,
                manager = manager,
                expectedShopToken = expectedShopToken,
            )
        },
        requestSnapshot = {
            val refreshCallback = PaymentResultSourceValidation(execution, manager, expectedShopToken)
            OrderSyncTaskService.validateOrderPaymentResultSource(execution, manager, expectedShopToken)
            message.suppressRelayAfterLocalHandling = true
            OrderRecoveryCommands.requestFromSource(
                database = database,
                orderId = orderId,
                token = expectedShopToken,
                validateSource = refreshCallback
            )
            CoreLogger.i(
                "OrderSyncTaskService",
                "支付结果仅触发快照刷新 messageId=${message.messageId} source=${message.sourceSn} orderId=$orderId paymentId=$paymentId"
            )
        }
    )
}
