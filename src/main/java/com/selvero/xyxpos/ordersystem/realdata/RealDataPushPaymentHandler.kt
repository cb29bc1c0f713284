/*
 * Handles backend payment pushes for the current shop. It works out which order and payment a push
 * refers to, ignores pushes whose identities conflict, and turns the push status or action into a
 * payment result. handle finds an order id and then runs handleSerialized through a gate keyed by
 * shop and order. handleSerialized runs a chain of steps; a failed step is only logged and clears
 * a shared success flag. A PAID push with a matching pending session is cached and durably
 * completed before acknowledgement; other pushes refresh the order from the backend, and fully
 * successful results are remembered in a bounded set to spot duplicates.
 */
package com.selvero.xyxpos.ordersystem.realdata

import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.PaymentChannelCode
import com.selvero.xyxpos.core.data.payment.QrisPaymentTerminalResult
import com.selvero.xyxpos.core.data.payment.QrisPendingSession
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.log.diagnosticOrNull

import java.util.concurrent.CancellationException
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.BackendOrderProjectionDisposition
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.payment.QrisPendingSessionStore
import com.selvero.xyxpos.core.data.payment.RemoteConfirmedPaymentProjectionCoordinator
import com.selvero.xyxpos.core.data.payment.resolveRemotePayment
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.network.push.BackendPushActionType
import com.selvero.xyxpos.core.network.push.BackendPushMessage
import com.selvero.xyxpos.core.util.KeyedSuspendOperationGate
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.payment.OrderPaymentTerminalSession
import org.json.JSONObject

/**
 * 解析后端支付推送对应的订单号。
 * 三个来源两两冲突时返回空订单号和冲突原因；否则按 pending、显式、已存储的顺序取第一个非空值。
 */
fun resolveBackendPaymentOrderIdentity(
    explicitOrderId: Long?,
    pendingOrderId: Long?,
    storedOrderId: Long?
): BackendPaymentOrderIdentity {
    // The pending session id must agree with the explicit id. For example, pending 5 and explicit
    // 6 give a null order with pending_explicit_order_mismatch. This is checked before any
    // conflict with the stored id.
    if (pendingOrderId != null && explicitOrderId != null && pendingOrderId != explicitOrderId) {
        return BackendPaymentOrderIdentity(null, "pending_explicit_order_mismatch")
    }
    if (pendingOrderId != null && storedOrderId != null && pendingOrderId != storedOrderId) {
        return BackendPaymentOrderIdentity(null, "pending_stored_order_mismatch")
    }
    // Explicit and stored ids are compared only when there is no pending id, because with one both
    // were already compared to it. Explicit 5 with stored 7 is rejected; explicit 5 with stored
    // null yields 5.
    if (pendingOrderId == null && explicitOrderId != null && storedOrderId != null &&
        explicitOrderId != storedOrderId
    ) {
        return BackendPaymentOrderIdentity(null, "explicit_stored_order_mismatch")
    }
    // With no conflict, the first non-null of pending, explicit and stored is used. If all three
    // are null, the order id is null with no rejection reason, and the caller logs
    // order_id_missing.
    return BackendPaymentOrderIdentity(pendingOrderId ?: explicitOrderId ?: storedOrderId)
}

/**
 * 远端支付的 paymentId、orderId、shopId 全部与期望一致，且支付状态已进入终态时才视为已确认。
 */
fun isConfirmedBackendPaidPayment(
    expectedPaymentId: Long,
    expectedOrderId: Long,
    expectedShopId: Long,
    actualPaymentId: Long?,
    actualOrderId: Long?,
    actualShopId: Long?,
    actualPayStatus: String?
): Boolean {
    // Every actual id must be non-null and equal to its expected value, so a missing id counts as
    // a mismatch and never as a wildcard.
    if (actualPaymentId != null && actualPaymentId == expectedPaymentId &&
        actualOrderId != null && actualOrderId == expectedOrderId &&
        actualShopId != null && actualShopId == expectedShopId
    ) {
        // A status string that fromValue does not recognise gives null and is not confirmed;
        // neither is any status whose isTerminal is false.
        val status = PayStatus.fromValue(actualPayStatus)
        if (status != null && status.isTerminal) {
            return true
        }
    }
    return false
}

/**
 * True only for a PAID result while a matching pending session exists. The caller then tries
 * durable completion, and when that succeeds it returns before the backend order refresh.
 */
fun shouldBypassOrderSnapshotForPendingPaidPayment(
    result: BackendPaymentPushResult,
    hasPendingSession: Boolean
): Boolean = result == BackendPaymentPushResult.PAID && hasPendingSession

/**
 * 在 ACK 之前执行 pending 支付的持久提交。
 * 取消异常继续向上抛出；其它失败只记录诊断日志并返回 false。
 */
suspend fun completePendingPaidBeforeAck(
    session: QrisPendingSession,
    durableComplete: suspend (QrisPendingSession) -> Unit
): Boolean {
    // Catches Throwable, so any failure, not only an Exception, becomes false. Only
    // CancellationException is rethrown, so coroutine cancellation still propagates to the caller.
    return try {
        durableComplete(session)
        true
    } catch (e: Throwable) {
        if (e is CancellationException) {
            throw e
        }
        diagnosticOrNull("payment_push_durable_completion") {
            CoreLogger.e("BackendPaymentPush", "支付推送持久提交失败 session=$session", e)
        }
        false
    }
}

/**
 * PROCESSING and UNKNOWN are not terminal and map to null. The handler skips every step that needs
 * a terminal result when it gets null.
 */
fun BackendPaymentPushResult.toQrisPaymentTerminalResultOrNull(): QrisPaymentTerminalResult? = when (this) {
    BackendPaymentPushResult.PAID -> QrisPaymentTerminalResult.PAID
    BackendPaymentPushResult.CANCELLED -> QrisPaymentTerminalResult.CANCELLED
    BackendPaymentPushResult.FAILED -> QrisPaymentTerminalResult.FAILED
    BackendPaymentPushResult.REFUNDED -> QrisPaymentTerminalResult.REFUNDED
    BackendPaymentPushResult.PROCESSING,
    BackendPaymentPushResult.UNKNOWN -> null
}

/**
 * 判断推送的支付身份与期望是否兼容：
 * 两边都有值的 paymentId / transactionId 必须一致；
 * 两边渠道都属于网关渠道时，渠道也必须一致。
 */
fun isBackendPaymentGatewayIdentityCompatible(
    pushedPaymentId: Long?,
    pushedTransactionId: String?,
    pushedSource: String?,
    expectedPaymentId: Long?,
    expectedTransactionId: String?,
    expectedPayType: String?
): Boolean {
    // An id present on only one side is not compared; only two non-null payment ids that differ
    // cause a rejection.
    if (pushedPaymentId != null && expectedPaymentId != null && pushedPaymentId != expectedPaymentId) {
        return false
    }
    // Transaction ids are trimmed and null becomes empty, so a blank value on either side never
    // causes a mismatch, and " T1 " matches "T1".
    val pushedTransaction = pushedTransactionId?.trim() ?: ""
    val expectedTransaction = expectedTransactionId?.trim() ?: ""
    if (pushedTransaction.isNotBlank() && expectedTransaction.isNotBlank() &&
        pushedTransaction != expectedTransaction
    ) {
        return false
    }
    // Channels matter only when both resolve to QRIS_V1 or CDCP_V1. Pushed QRIS_V1 against
    // expected CDCP_V1 is incompatible, while an unrecognised or non-gateway channel on either
    // side passes.
    val pushedChannel = PaymentChannelCode.fromValue(pushedSource)
    val expectedChannel = PaymentChannelCode.fromValue(expectedPayType)
    val gatewayChannels = setOf(PaymentChannelCode.QRIS_V1, PaymentChannelCode.CDCP_V1)
    return pushedChannel !in gatewayChannels ||
        expectedChannel !in gatewayChannels ||
        pushedChannel == expectedChannel
}

/**
 * Holds the duplicate-state set and the order gate, shared by every push handled through this
 * object.
 */
object RealDataPushPaymentHandler {
    private const val TAG = "BackendPaymentPush"
    /**
     * Upper bound on remembered completed states. markCompletedState clears the whole set once it
     * holds this many keys.
     */
    private const val MAX_COMPLETED_PAYMENT_STATES = 1000

    // 已处理完成的支付业务态，用于识别重复推送
    private val completedPaymentStates = LinkedHashSet<String>()
    /**
     * Keyed by the (shopId, orderId) pair; handle uses it to run handleSerialized once the push's
     * order is known.
     */
    private val paymentHandlerGate = KeyedSuspendOperationGate<Pair<Long, Long>>()

    /**
     * Captures the shop scope token first, so the order lookup and every later step use the same
     * shop. The result of handleSerialized is returned as the push outcome.
     */
    suspend fun handle(message: BackendPushMessage): Boolean {
        val scopeToken = ShopDataScope.captureToken()
        val paymentId = BackendPushPayloadResolver.resolvePaymentId(message)
        // 显式订单号优先，其次本地支付记录，最后未决会话
        val orderId = BackendPushPayloadResolver.resolvePaymentOrderId(message)
            ?.takeIf { it > 0L }
            ?: paymentId?.let { id ->
                CoreDatabaseManager.database.orderPaymentDao()
                    .getById(id, scopeToken.shopId)
                    ?.orderId
            }
            ?: QrisPendingSessionStore.findByRemotePayment(
                paymentId = paymentId,
                transactionId = BackendPushPayloadResolver.resolvePaymentTransactionId(message),
            )?.orderId
            ?: return handleSerialized(message, scopeToken)
        // When no source yields an order, the elvis above has already returned handleSerialized's
        // result without using the gate; handleSerialized then does its own order resolution.
        return paymentHandlerGate.runExclusive(scopeToken.shopId to orderId) {
            handleSerialized(message, scopeToken)
        }
    }

    internal suspend fun handleSerialized(
        message: BackendPushMessage,
        scopeToken: ShopDataScopeToken,
    ): Boolean {
        // Fails if the active shop changed since handle captured the token. The same check guards
        // each post-processing step and runs again after the backend refresh.
        ShopDataScope.requireUnchanged(scopeToken)
        val shopId = scopeToken.shopId

        // Every identity is resolved again from the message here instead of reusing the values
        // handle computed.
        val paymentId = BackendPushPayloadResolver.resolvePaymentId(message)
        val remotePaymentTransactionId = BackendPushPayloadResolver.resolvePaymentTransactionId(message)
        val remotePaymentSource = BackendPushPayloadResolver.resolvePaymentSource(message)
        val matchedSession = QrisPendingSessionStore.findByRemotePayment(
            paymentId = paymentId,
            transactionId = remotePaymentTransactionId,
        )
        // The remote payment held by the matched pending session, resolved against the pushed
        // payment and transaction ids; null when no session matched.
        val remotePaymentResult = matchedSession?.let {
            it.resolveRemotePayment(
                paymentId = paymentId,
                transactionId = remotePaymentTransactionId,
            )
        }
        val explicitPaymentOrderId = BackendPushPayloadResolver.resolvePaymentOrderId(message)
        val sessionPaymentOrderId = matchedSession?.orderId
        // The local payment row for the pushed id within this shop. It serves as a fallback
        // expected identity and as the stored order id.
        val existingPaymentForOrderDetection = paymentId?.let { id ->
            CoreDatabaseManager.database.orderPaymentDao().getById(id, shopId)
        }
        // The expected identity prefers the session's remote payment and falls back to the local
        // row. The expected transaction number comes only from the session.
        val remotePaymentGatewayType = remotePaymentResult?.payType
            ?: existingPaymentForOrderDetection?.payType
        val remotePaymentRecordId = remotePaymentResult?.id
            ?: existingPaymentForOrderDetection?.id
        val remotePaymentTransactionNo = remotePaymentResult?.transactionId
        // On a gateway identity mismatch the handler logs and returns true, treating the push as
        // handled without touching the order.
        if (!isBackendPaymentGatewayIdentityCompatible(
                pushedPaymentId = paymentId,
                pushedTransactionId = remotePaymentTransactionId,
                pushedSource = remotePaymentSource,
                expectedPaymentId = remotePaymentRecordId,
                expectedTransactionId = remotePaymentTransactionNo,
                expectedPayType = remotePaymentGatewayType,
            )
        ) {
            CoreLogger.w(
                TAG,
                "stage=payment_ignored batchNo=${message.batchNo} reason=gateway_identity_mismatch " +
                    "paymentId=$paymentId transactionId=$remotePaymentTransactionId " +
                    "source=$remotePaymentSource expectedPaymentId=$remotePaymentRecordId " +
                    "expectedTransactionId=$remotePaymentTransactionNo expectedPayType=$remotePaymentGatewayType",
            )
            return true
        }
        val orderIdentityResolution = resolveBackendPaymentOrderIdentity(
            explicitOrderId = explicitPaymentOrderId,
            pendingOrderId = sessionPaymentOrderId,
            storedOrderId = existingPaymentForOrderDetection?.orderId,
        )
        // Conflicting order sources also return true after the rejection reason is logged.
        orderIdentityResolution.rejectionReason?.let { reason ->
            CoreLogger.w(
                TAG,
                "stage=payment_ignored batchNo=${message.batchNo} reason=$reason " +
                    "explicitOrderId=$explicitPaymentOrderId pendingOrderId=$sessionPaymentOrderId " +
                    "storedOrderId=${existingPaymentForOrderDetection?.orderId} paymentId=$paymentId",
            )
            return true
        }
        val orderId = orderIdentityResolution.orderId ?: run {
            CoreLogger.w(
                TAG,
                "stage=payment_ignored batchNo=${message.batchNo} reason=order_id_missing " +
                    "paymentId=$paymentId transactionId=$remotePaymentTransactionId " +
                    "action=${message.action.name}",
            )
            return true
        }

        val serverResult = resolveResult(message)
        // A PAID push needs a payment id, taken from the message or else from the session's remote
        // payment. Without one, the push is ignored before any step runs.
        val eventPaymentId = paymentId ?: remotePaymentResult?.id
        if (serverResult == BackendPaymentPushResult.PAID && eventPaymentId == null) {
            CoreLogger.w(
                TAG,
                "stage=payment_ignored batchNo=${message.batchNo} reason=payment_id_missing " +
                    "orderId=$orderId transactionId=$remotePaymentTransactionId",
            )
            return true
        }
        // Any failed step clears this shared flag. It becomes the return value and decides whether
        // the completed state is recorded.
        var postProcessingSucceeded = true

        // 单个步骤失败只记录，不中断后续步骤
        suspend fun publishPostProcessingStep(
            phase: String,
            block: suspend () -> Unit,
        ) {
            // The scope check runs inside the try. If requireUnchanged throws an Exception, only
            // this step fails and the flag is cleared; the handler keeps going.
            try {
                ShopDataScope.requireUnchanged(scopeToken)
                block()
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Exception) {
                postProcessingSucceeded = false
                diagnosticOrNull("payment_push_$phase") {
                    CoreLogger.e(
                        tag = TAG,
                        message = "支付推送独立步骤失败 phase=$phase message=$message orderId=$orderId paymentId=$eventPaymentId",
                        throwable = throwable,
                    )
                }
            }
        }
        // The master receipt is recorded for every PAID push, before the duplicate check. The
        // pending transaction id falls back to the pushed one; if both are null, requireNotNull
        // throws inside the step and only clears the flag.
        if (serverResult == BackendPaymentPushResult.PAID) {
            publishPostProcessingStep("master_receipt") {
                recordPaidPush(
                    orderId = orderId,
                    targetPaymentId = eventPaymentId,
                    transactionId = remotePaymentTransactionId,
                    pendingTransactionId = remotePaymentTransactionNo ?: requireNotNull(remotePaymentTransactionId) {
                        "PAID 推送缺少交易流水号 orderId=$orderId paymentId=$eventPaymentId"
                    },
                    token = scopeToken,
                )
            }
        }

        val eventTransactionId = remotePaymentTransactionId ?: remotePaymentTransactionNo
        // Example: shop 3, payment id 0 and transaction " T9 " with PAID give "3:tx:T9:PAID". With
        // neither a positive id nor a transaction the key is null, and no duplicate check is made.
        val completedStateKey = buildCompletedStateKey(
            shopId = shopId,
            paymentId = eventPaymentId,
            transactionId = eventTransactionId,
            result = serverResult,
        )
        // A duplicate returns the current flag. For PAID it reflects the receipt step; otherwise
        // it is still true.
        if (completedStateKey != null && isCompletedState(completedStateKey)) {
            CoreLogger.i(
                TAG,
                "stage=payment_ignored batchNo=${message.batchNo} reason=duplicate_business_state " +
                    "orderId=$orderId paymentId=$paymentId transactionId=$remotePaymentTransactionId " +
                    "result=$serverResult",
            )
            return postProcessingSucceeded
        }
        CoreLogger.i(
            TAG,
            "stage=payment_refresh_begin batchNo=${message.batchNo} " +
                "orderId=$orderId paymentId=$paymentId transactionId=$remotePaymentTransactionId " +
                "result=$serverResult action=${message.action.name} pendingSource=${matchedSession?.source}",
        )
        val terminalResult = serverResult.toQrisPaymentTerminalResultOrNull()

        // A cancelled or failed result resets the remote payment only when the local row belongs
        // to this order and is not already CANCEL.
        if (
            terminalResult == QrisPaymentTerminalResult.CANCELLED ||
            terminalResult == QrisPaymentTerminalResult.FAILED
        ) {
            eventPaymentId?.let { id ->
                publishPostProcessingStep("failed_payment_completion") {
                    val payment = CoreDatabaseManager.database.orderPaymentDao().getById(id, shopId)
                    if (payment?.orderId == orderId && payment.payStatus != PayStatus.CANCEL.value) {
                        resetRemotePayment(shopId = shopId, orderId = orderId, targetPaymentId = id)
                    }
                }
            }
        }

        // A lease is requested for any terminal result that has a payment id. If acquiring it
        // fails, the lease stays null and the release is skipped.
        var terminalSessionLease: OrderPaymentTerminalSession? = null
        if (terminalResult != null) {
            eventPaymentId?.let { id ->
                publishPostProcessingStep("terminal_session_identity") {
                    terminalSessionLease = OrderSyncTaskService.acquireExternalRealPaymentTerminalSession(
                        orderId = orderId,
                        paymentId = id,
                        scopeToken = scopeToken,
                    )
                }
            }
        }

        // Called only after durable PAID completion or after the handover view is published.
        suspend fun releaseTerminalSession() {
            val acquiredLease = terminalSessionLease ?: return
            publishPostProcessingStep("payment_session_release") {
                OrderSyncTaskService.releaseOrderPaymentSessionFromTerminal(acquiredLease, scopeToken)
            }
        }

        // Terminal results are dispatched to peers only when no pending session on this device
        // matched the push.
        if (terminalResult != null && matchedSession == null) {
            publishPostProcessingStep("peer_result") {
                dispatchPaymentResultToPeers(
                    shopId = shopId,
                    orderId = orderId,
                    paymentId = eventPaymentId,
                    transactionId = remotePaymentTransactionId ?: remotePaymentTransactionNo,
                    result = terminalResult,
                    scopeToken = scopeToken,
                )
            }
        }

        // 非 PAID 终态关闭本机支付页
        if (terminalResult != null && terminalResult != QrisPaymentTerminalResult.PAID && matchedSession != null) {
            // requireNotNull on the session's transaction number throws inside this step when it
            // is missing, which clears the flag.
            publishPostProcessingStep("terminal_page") {
                publishPendingResult(
                    shopId = shopId,
                    orderId = orderId,
                    targetPaymentId = eventPaymentId,
                    transactionId = remotePaymentTransactionId,
                    pendingTransactionId = requireNotNull(remotePaymentTransactionNo),
                    pendingSession = matchedSession,
                    terminalResult = terminalResult,
                )
            }
        }

        // PAID 先把远端确认写入缓存并关闭支付页，持久完成后再 ACK
        if (shouldBypassOrderSnapshotForPendingPaidPayment(
                result = serverResult,
                hasPendingSession = matchedSession != null,
            )
        ) {
            // matchedSession is non-null here because the bypass check required it. The remote
            // payment must have resolved; otherwise requireNotNull throws here, outside any step.
            val paidSession = requireNotNull(matchedSession)
            // The copy takes id, order, PAID status and transaction from the push, so the cached
            // session carries the remote confirmation.
            val paidPayment = requireNotNull(remotePaymentResult) { "PAID 推送未命中未决会话中的远端支付强身份" }.copy(
                id = requireNotNull(eventPaymentId),
                orderId = orderId,
                payStatus = PayStatus.PAID,
                transactionId = eventTransactionId,
            )
            val paidPendingSession = paidSession.copy(remotePayment = paidPayment)
            publishPostProcessingStep("paid_cache") {
                QrisPendingSessionStore.save(paidPendingSession)
            }
            publishPostProcessingStep("paid_page") {
                publishPaidResult(
                    shopId = shopId,
                    orderId = orderId,
                    targetPaymentId = eventPaymentId,
                    transactionId = remotePaymentTransactionId,
                    pendingTransactionId = requireNotNull(remotePaymentTransactionNo),
                    pendingSource = paidSession.source,
                )
            }

            // Durable completion is attempted even if the cache or page step failed. On success
            // the lease is released and the flag returned, without any backend order refresh.
            val durablePaidCompletion = completePendingPaidBeforeAck(
                session = paidPendingSession,
                durableComplete = RemoteConfirmedPaymentProjectionCoordinator::completeScanPaymentProjection,
            )
            if (durablePaidCompletion) {
                CoreLogger.i(
                    TAG,
                    "stage=payment_completion_durable batchNo=${message.batchNo} " +
                        "orderId=$orderId paymentId=$eventPaymentId source=${paidSession.source}",
                )
                releaseTerminalSession()
                return postProcessingSucceeded
            }
            // When durable completion fails, the push is marked unsuccessful and handling falls
            // through to the backend order refresh.
            postProcessingSucceeded = false
            CoreLogger.w(
                TAG,
                "stage=payment_completion_not_durable batchNo=${message.batchNo} " +
                    "orderId=$orderId paymentId=$eventPaymentId",
            )
        }

        // The refresh decides acknowledgement. If it says not to acknowledge, false is returned
        // whatever the earlier steps did.
        val refreshDecision = OrderApproveQueueManager.refreshOrderFromBackendForPaymentReconciliation(orderId)
        // Checked again because the refresh suspends. Unlike the checks inside steps, a failure
        // here is not caught.
        ShopDataScope.requireUnchanged(scopeToken)
        if (!refreshDecision.shouldAcknowledgeMessage) {
            CoreLogger.w(
                TAG,
                "stage=payment_refresh_failed batchNo=${message.batchNo} " +
                    "orderId=$orderId paymentId=$paymentId result=$serverResult",
            )
            return false
        }
        // An IGNORED projection ends handling without publishing the handover view, releasing the
        // lease or recording the completed state.
        if (refreshDecision.disposition == BackendOrderProjectionDisposition.IGNORED) {
            return postProcessingSucceeded
        }
        // For PAID, the refreshed local row must match payment, order and shop (deptId) and be
        // terminal. Otherwise handling returns without marking the state complete.
        if (serverResult == BackendPaymentPushResult.PAID) {
            val localPayment = CoreDatabaseManager.database.orderPaymentDao().getById(
                requireNotNull(eventPaymentId),
                shopId,
            )
            if (!isConfirmedBackendPaidPayment(
                    expectedPaymentId = eventPaymentId,
                    expectedOrderId = orderId,
                    expectedShopId = shopId,
                    actualPaymentId = localPayment?.id,
                    actualOrderId = localPayment?.orderId,
                    actualShopId = localPayment?.deptId,
                    actualPayStatus = localPayment?.payStatus,
                )
            ) {
                CoreLogger.w(
                    TAG,
                    "stage=payment_local_record_missing batchNo=${message.batchNo} " +
                        "orderId=$orderId paymentId=$eventPaymentId " +
                        "actualOrderId=${localPayment?.orderId} actualShopId=${localPayment?.deptId} " +
                        "actualPayStatus=${localPayment?.payStatus}",
                )
                return postProcessingSucceeded
            }
        }
        publishPostProcessingStep("handover_view") {
            OrderSyncTaskService.publishHandoverView(shopId)
        }
        releaseTerminalSession()
        CoreLogger.i(
            TAG,
            "stage=payment_refresh_completed batchNo=${message.batchNo} " +
                "orderId=$orderId paymentId=$paymentId result=$serverResult",
        )
        // Only a fully successful run is remembered, so a repeat of a push that had any failed
        // step is processed again.
        if (postProcessingSucceeded) {
            completedStateKey?.let(::markCompletedState)
        }
        return postProcessingSucceeded
    }

    /**
     * Builds a JSON body with orderId, paymentId (JSON null when absent), transactionId (empty
     * when null) and the result name. It is sent as ORDER_PAYMENT_RESULT for this shop, guarded by
     * the scope token.
     */
    internal suspend fun dispatchPaymentResultToPeers(
        shopId: Long,
        orderId: Long,
        paymentId: Long?,
        transactionId: String?,
        result: QrisPaymentTerminalResult,
        scopeToken: ShopDataScopeToken,
    ) {
        val payload = JSONObject()
            .put("orderId", orderId)
            .put("paymentId", paymentId ?: JSONObject.NULL)
            .put("transactionId", transactionId.orEmpty())
            .put("result", result.name)
            .toString()
        // Business key example: payment 42 with FAILED gives payment_result_42_FAILED. Without a
        // payment id the transaction id takes its place, and with neither the key reads
        // payment_result_null_FAILED.
        val targetSns = OrderSyncTaskService.dispatchBusinessMessage(
            type = BusinessMessageType.ORDER_PAYMENT_RESULT,
            body = payload,
            orderId = orderId,
            businessKey = "payment_result_${paymentId ?: transactionId}_${result.name}",
            shopId = shopId,
            expectedShopToken = scopeToken,
        )
        CoreLogger.i(
            TAG,
            "payment result dispatched to peers orderId=$orderId paymentId=$paymentId " +
                "result=$result targets=${targetSns.targetSns.size} success=${targetSns.successSns.size}",
        )
    }

    private fun buildCompletedStateKey(
        shopId: Long,
        paymentId: Long?,
        transactionId: String?,
        result: BackendPaymentPushResult,
    ): String? {
        // A positive payment id wins over the transaction id. A zero or negative id falls through
        // to the trimmed transaction id.
        val paymentIdentity = when {
            paymentId?.takeIf { it > 0L } != null -> "id:${paymentId}"
            !transactionId.isNullOrBlank() -> "tx:${transactionId.trim()}"
            else -> return null
        }
        return "$shopId:$paymentIdentity:${result.name}"
    }

    /**
     * Reads and writes are synchronized on the set itself, which every handler call shares.
     */
    private fun isCompletedState(completedStateKey: String): Boolean {
        return synchronized(completedPaymentStates) {
            completedStateKey in completedPaymentStates
        }
    }

    private fun markCompletedState(completedStateKey: String) {
        synchronized(completedPaymentStates) {
            // Reaching 1000 entries clears everything before the new key is added, so the set
            // never holds more than 1000 keys.
            if (completedPaymentStates.size >= MAX_COMPLETED_PAYMENT_STATES) {
                completedPaymentStates.clear()
            }
            completedPaymentStates.add(completedStateKey)
        }
    }

    private fun resolveResult(message: BackendPushMessage): BackendPaymentPushResult {
        // 先按状态判定，状态无法识别时再按推送动作判定
        val normalizedStatus = BackendPushPayloadResolver.resolveStatus(message).trim().uppercase()
        return when {
            normalizedStatus in PAID_STATUSES -> BackendPaymentPushResult.PAID
            normalizedStatus in REFUNDED_STATUSES -> BackendPaymentPushResult.REFUNDED
            normalizedStatus in CANCELLED_STATUSES -> BackendPaymentPushResult.CANCELLED
            normalizedStatus in FAILED_STATUSES -> BackendPaymentPushResult.FAILED
            // Actions are checked after the terminal status sets but before the processing
            // statuses. For example, status "PENDING" with action SETTLE gives PAID, and "UNPAID"
            // maps to CANCELLED only when the action gives no result.
            message.action == BackendPushActionType.SETTLE || message.action == BackendPushActionType.PASS -> BackendPaymentPushResult.PAID
            message.action == BackendPushActionType.CANCEL -> BackendPaymentPushResult.CANCELLED
            message.action == BackendPushActionType.REFUSE -> BackendPaymentPushResult.FAILED
            normalizedStatus in PROCESSING_STATUSES -> BackendPaymentPushResult.PROCESSING
            normalizedStatus == "UNPAID" -> BackendPaymentPushResult.CANCELLED
            else -> BackendPaymentPushResult.UNKNOWN
        }
    }

    /**
     * Status strings are compared after trimming and upper-casing. A status outside these sets,
     * with no matching action, yields UNKNOWN.
     */
    private val PAID_STATUSES = setOf("PAID", "PAY", "SUCCESS", "SUCCEEDED", "SETTLED")
    private val PROCESSING_STATUSES = setOf("WAIT", "PENDING", "PROCESSING", "PAYING")
    private val REFUNDED_STATUSES = setOf("REFUND", "REFUNDED")
    private val CANCELLED_STATUSES = setOf("CANCEL", "CANCELED", "CANCELLED")
    private val FAILED_STATUSES = setOf("FAIL", "FAILED", "ERROR", "REFUSED")
}
