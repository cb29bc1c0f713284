/*
 * Cancels the current self-order in two guarded steps: it first asks the repository to cancel the
 * QRIS payment, then cancels the order itself if that payment was not paid meanwhile. Each step
 * catches its own errors into a Result, so failures become error messages on the activity rather
 * than exceptions. The mutable stage and outcome strings record progress, and the finally block
 * writes them to the recovery trace on every exit path. Activity UI state such as loadingMessage,
 * errorMessage, the QRIS fields and pendingOrderExit is updated as each branch runs.
 */
package com.selvero.xyxpos.selforder.ui

import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreRecoveryTrace
import com.selvero.xyxpos.selforder.R
import com.selvero.xyxpos.selforder.bean.SelfOrderExitIntent
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive

internal suspend fun SelfPayTypeActivity.performSafeOrderExit(
    trace: CoreRecoveryTrace,
    intent: SelfOrderExitIntent
) {
    // Names the step in progress; the finally block logs it as lastStage.
    var stage = "payment_check"
    // Stays "interrupted" unless a branch replaces it, for example when a cancellation escapes
    // before any outcome is chosen.
    var outcome = "interrupted"
    try {
        val paymentNo = qrisSession?.remotePayment?.id
        trace.event(stage, "paymentId=$paymentNo amount=$payAmount connected=${OrderSyncBridge.masterCommunicationConnectedState.value}")
        loadingMessage = getString(R.string.self_canceling_order)
        errorMessage = null
        // Cancellation is rethrown; any other error becomes a failed result
        val paymentCheck = try {
            // The Boolean result is read below as paidDuringCancel.
            Result.success(repository.cancelQrisPayment(orderId, payAmount, qrisSession))
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            Result.failure(error)
        }
        paymentCheck
            .onSuccess { paidDuringCancel ->
                trace.event("payment_checked", "paidDuringCancel=$paidDuringCancel")
                // A paid order is not cancelled; the paid result is delivered instead, and the
                // outcome depends on whether resultState was set.
                if (paidDuringCancel) {
                    stage = "paid_result_delivery"
                    loadingMessage = null
                    pendingOrderExit = null
                    deliverQrisPaidResultIfNeeded()
                    outcome = if (resultState != null) "payment_result_rendered" else "payment_result_delivery_pending"
                    trace.event(stage, "outcome=$outcome")
                    return@onSuccess
                }
                // These are cleared before the order cancel, and the order-cancel failure path
                // below does not restore them.
                qrisState = null
                qrisSession = null
                stage = "order_cancel"
                trace.event(stage)
                // Cancellation is rethrown; any other error becomes a failed result
                val orderCancel = try {
                    // The shop token is checked before and after the cancel call; the second
                    // check's value becomes the success result.
                    ShopDataScope.requireUnchanged(intent.shopToken)
                    repository.cancelSelfOrder(orderId, intent.reason)
                    Result.success(ShopDataScope.requireUnchanged(intent.shopToken))
                } catch (error: Throwable) {
                    if (error is CancellationException) throw error
                    Result.failure(error)
                }
                // Loading is cleared whether the order cancel succeeded or failed.
                loadingMessage = null
                orderCancel.onSuccess {
                    // This is the only place that confirms the order exit.
                    orderExitConfirmed = true
                    pendingOrderExit = null
                    stage = "order_exit_delivery"
                    trace.event(stage)
                    jumpToChoosePage()
                    outcome = "order_exit_navigation_requested"
                }.onFailure { error ->
                    outcome = "order_cancel_failed"
                    trace.failure(stage, error)
                    errorMessage = resolveFailureMessage(error, R.string.self_order_cancellation_failed)
                }
            }.onFailure { error ->
                outcome = "payment_check_failed"
                trace.failure(stage, error)
                errorMessage = resolveFailureMessage(error, R.string.self_cancel_qris_payment_failed)
                loadingMessage = null
                // Polling resumes only when both QRIS fields still exist, since the failed check
                // left the payment unresolved.
                if (qrisState != null && qrisSession != null) {
                    startQrisPolling()
                }
            }
    } catch (error: CancellationException) {
        // If this coroutine is still active, the cancellation came from another source, and only
        // then is an error message shown.
        outcome = if (coroutineContext.isActive) "source_cancelled" else "job_cancelled"
        trace.failure(stage, error, "outcome=$outcome")
        if (coroutineContext.isActive) {
            errorMessage = getString(R.string.self_order_cancellation_failed)
        }
        throw error
    } catch (error: Exception) {
        trace.failure(stage, error)
        throw error
    } finally {
        // Clears loading on every exit and logs the final stage, outcome, pending exit,
        // confirmation flag and current shop token.
        loadingMessage = null
        trace.event(
            "released",
            "lastStage=$stage outcome=$outcome pending=${pendingOrderExit != null} " +
                "orderExitConfirmed=$orderExitConfirmed currentToken=${ShopDataScope.captureTokenOrNull()}"
        )
    }
}
