package com.selvero.xyxpos.ordersystem.realdata

import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.PaymentChannelCode
import com.selvero.xyxpos.core.data.payment.QrisPaymentTerminalResult
import com.selvero.xyxpos.core.data.payment.QrisPendingSession
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.log.diagnosticOrNull

import java.util.concurrent.CancellationException

/**
 * 解析后端支付推送对应的订单号。
 * 三个来源两两冲突时返回空订单号和冲突原因；否则按 pending、显式、已存储的顺序取第一个非空值。
 */
fun resolveBackendPaymentOrderIdentity(
    explicitOrderId: Long?,
    pendingOrderId: Long?,
    storedOrderId: Long?
): BackendPaymentOrderIdentity {
    if (pendingOrderId != null && explicitOrderId != null && pendingOrderId != explicitOrderId) {
        return BackendPaymentOrderIdentity(null, "pending_explicit_order_mismatch")
    }
    if (pendingOrderId != null && storedOrderId != null && pendingOrderId != storedOrderId) {
        return BackendPaymentOrderIdentity(null, "pending_stored_order_mismatch")
    }
    // Explicit and stored IDs are compared only when there is no pending ID, because a pending ID
    // has already been checked against both. For example, explicit=7, stored=9, pending=null gives
    // a mismatch.
    if (pendingOrderId == null && explicitOrderId != null && storedOrderId != null &&
        explicitOrderId != storedOrderId
    ) {
        return BackendPaymentOrderIdentity(null, "explicit_stored_order_mismatch")
    }
    // With no conflict, all non-null sources are equal. If all three are null, the result has no
    // order ID and no conflict reason.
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
    if (actualPaymentId != null && actualPaymentId == expectedPaymentId &&
        actualOrderId != null && actualOrderId == expectedOrderId &&
        actualShopId != null && actualShopId == expectedShopId
    ) {
        val status = PayStatus.fromValue(actualPayStatus)
        // An unrecognised status string maps to null and is not confirmed. Any terminal status
        // passes, not only paid.
        if (status != null && status.isTerminal) {
            return true
        }
    }
    return false
}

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
    return try {
        durableComplete(session)
        true
    } catch (e: Throwable) {
        // Cancellation is rethrown so the coroutine still stops and is not logged as a failed
        // commit.
        if (e is CancellationException) {
            throw e
        }
        diagnosticOrNull("payment_push_durable_completion") {
            CoreLogger.e("BackendPaymentPush", "支付推送持久提交失败 session=$session", e)
        }
        false
    }
}

fun BackendPaymentPushResult.toQrisPaymentTerminalResultOrNull(): QrisPaymentTerminalResult? = when (this) {
    BackendPaymentPushResult.PAID -> QrisPaymentTerminalResult.PAID
    BackendPaymentPushResult.CANCELLED -> QrisPaymentTerminalResult.CANCELLED
    BackendPaymentPushResult.FAILED -> QrisPaymentTerminalResult.FAILED
    BackendPaymentPushResult.REFUNDED -> QrisPaymentTerminalResult.REFUNDED
    // Non-terminal results give null, so there is no terminal result to report.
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
    if (pushedPaymentId != null && expectedPaymentId != null && pushedPaymentId != expectedPaymentId) {
        return false
    }
    // Null and blank IDs count as absent. Trimming makes " T1" match "T1".
    val pushedTransaction = pushedTransactionId?.trim() ?: ""
    val expectedTransaction = expectedTransactionId?.trim() ?: ""
    if (pushedTransaction.isNotBlank() && expectedTransaction.isNotBlank() &&
        pushedTransaction != expectedTransaction
    ) {
        return false
    }
    val pushedChannel = PaymentChannelCode.fromValue(pushedSource)
    val expectedChannel = PaymentChannelCode.fromValue(expectedPayType)
    val gatewayChannels = setOf(PaymentChannelCode.QRIS_V1, PaymentChannelCode.CDCP_V1)
    // An unknown or non-gateway channel on either side is accepted. QRIS_V1 against CDCP_V1 is
    // rejected.
    return pushedChannel !in gatewayChannels ||
        expectedChannel !in gatewayChannels ||
        pushedChannel == expectedChannel
}
