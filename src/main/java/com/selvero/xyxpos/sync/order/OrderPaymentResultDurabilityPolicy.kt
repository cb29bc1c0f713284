/*
 * Finds the remote payment that a pending QRIS session refers to, checks that the ids given with a
 * terminal result match it, and builds an updated session. It passes that session to completePaid
 * or completeNotPaid before returning it. PAID needs a matching paymentId. Any other result keeps
 * the resolved payment unchanged. If a callback throws, the exception propagates and nothing is
 * returned.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.QrisPaymentTerminalResult
import com.selvero.xyxpos.core.data.payment.QrisPendingSession
import com.selvero.xyxpos.core.data.payment.resolveRemotePayment

object OrderPaymentResultDurabilityPolicy {

    suspend fun persistBeforeAck(
        pendingSession: QrisPendingSession,
        paymentId: Long?,
        transactionId: String?,
        result: QrisPaymentTerminalResult,
        completePaid: suspend (QrisPendingSession) -> Unit,
        completeNotPaid: suspend (QrisPendingSession) -> Unit,
    ): QrisPendingSession {
        // When no remote payment resolves for these ids, the method throws before either callback
        // runs.
        val remotePayment = pendingSession.resolveRemotePayment(
            paymentId = paymentId,
            transactionId = transactionId,
        ) ?: throw IllegalArgumentException("PAYMENT_RESULT_PENDING_IDENTITY_MISMATCH")
        val updated = when (result) {
            QrisPaymentTerminalResult.PAID -> {
                // PAID needs a non-null paymentId, so a call that carries only a transactionId
                // throws here even if a payment resolved.
                val expectedPaymentId = paymentId
                    ?: throw IllegalArgumentException("PAYMENT_RESULT_PAID_IDENTITY_MISSING")
                if (remotePayment.id != expectedPaymentId) {
                    throw IllegalArgumentException("PAYMENT_RESULT_PAID_IDENTITY_MISMATCH")
                }
                // Marks the payment PAID and ties it to the session's orderId. It keeps the stored
                // transactionId when none was passed.
                pendingSession.copy(
                    remotePayment = remotePayment.copy(
                        orderId = pendingSession.orderId,
                        payStatus = PayStatus.PAID,
                        transactionId = transactionId ?: remotePayment.transactionId,
                    ),
                ).also { completePaid(it) }
            }
            else -> {
                // Every non-PAID result stores the resolved payment without touching its status.
                pendingSession.copy(remotePayment = remotePayment)
                    .also { completeNotPaid(it) }
            }
        }
        return updated
    }
}
