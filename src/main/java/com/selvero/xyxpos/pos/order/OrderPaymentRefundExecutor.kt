/*
 * Revokes a completed payment on the IO dispatcher, in three steps: confirm the payment is
 * revocable, require manual confirmation when an alternative refund route exists, then revoke. A
 * shop data scope token captured before the switch is checked with requireUnchanged before each
 * step. Each refusal throws IllegalStateException carrying failureText. Only failures of the
 * revocation call itself trigger the spoken failure event, and the original exception is always
 * rethrown.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.speech.AruzePaySpeechEvent
import com.selvero.xyxpos.core.speech.AruzeSpeechManager
import com.selvero.xyxpos.core.util.OrderUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.util.concurrent.CancellationException

suspend fun requestPaymentRevocation(
    orderId: Long,
    paymentId: Long,
    reason: String,
    manualRefundConfirmed: Boolean,
    failureText: String,
    failureSpeech: AruzePaySpeechEvent
) {
    // The token is taken on the caller's context, before the IO switch, so later checks compare
    // against the scope the request started in.
    val scopeToken = ShopDataScope.captureToken()
    withContext(Dispatchers.IO) {
        ShopDataScope.requireUnchanged(scopeToken)
        val revocable = OrderUtil.canRevokeCompletedPayment(
            orderId = orderId,
            paymentId = paymentId
        )
        if (!revocable) {
            throw IllegalStateException(failureText)
        }

        // A payment with an alternative refund route may only be revoked after manual confirmation
        val hasAlternativeRefund = OrderManualRefundRepository.loadAlternativeRefundPayments(orderId).any { item ->
            item.paymentId == paymentId
        }
        // This check is repeated after the repository load because the scope may have changed
        // during that blocking call.
        ShopDataScope.requireUnchanged(scopeToken)
        if (hasAlternativeRefund && !manualRefundConfirmed) {
            throw IllegalStateException(failureText)
        }

        ShopDataScope.requireUnchanged(scopeToken)
        try {
            val success = OrderUtil.revokeCompletedPayment(
                orderId = orderId,
                paymentId = paymentId,
                reason = reason,
                manualRefundConfirmed = manualRefundConfirmed
            )
            if (!success) {
                throw IllegalStateException(failureText)
            }
        } catch (throwable: Exception) {
            // Cancellation propagates untouched and skips the failure speech.
            if (throwable is CancellationException) throw throwable
            // The failure speech plays only if the current scope still matches the captured token.
            if (ShopDataScope.captureTokenOrNull() == scopeToken) {
                // runCatching keeps a speech error from replacing the original exception; the
                // speech error is only logged.
                runCatching {
                    AruzeSpeechManager.speakPayEvent(failureSpeech, scopeToken)
                }.onFailure { speechError ->
                    CoreLogger.e(
                        "AruzeSpeech",
                        "refund failure speech failed orderId=$orderId paymentId=$paymentId event=$failureSpeech",
                        speechError
                    )
                }
            }
            throw throwable
        }
    }
}
