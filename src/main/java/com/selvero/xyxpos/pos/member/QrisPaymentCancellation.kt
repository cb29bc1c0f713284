/*
 * Cancels a pending QRIS scan payment on the server and settles the dialog from the answer. The
 * stored remote payment result and payment id feed the cancel request. If the server reports the
 * payment as already paid, the recharge is completed and success is shown; otherwise the QRIS
 * state is only cleared. Failures are logged and shown as an error notice, and the dialog's
 * canceling flag is reset in every case.
 */
package com.selvero.xyxpos.pos.member

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.payment.PaymentRemoteRepository
import com.selvero.xyxpos.core.data.payment.RemotePaymentResult
import com.selvero.xyxpos.core.data.payment.ScanPaymentCancelResult
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderQrisPaymentDialogUiState
import java.util.concurrent.CancellationException

internal suspend fun cancelQrisPayment(
    context: Context,
    qrisPaymentId: Long?,
    qrisDialogState: OrderQrisPaymentDialogUiState,
    qrisRemotePaymentState: MutableState<RemotePaymentResult?>,
    dialogState: MutableState<OrderQrisPaymentDialogUiState?>,
    completeScanRecharge: (RemotePaymentResult) -> MemberRechargeCompletion?,
    clearQrisState: () -> Unit,
    showRechargeSuccess: (MemberRechargeCompletion) -> Unit
) {
    try {
        // Like runCatching, but coroutine cancellation is not swallowed
        val result = try {
            // Both values must be present before the server is called; a null makes checkNotNull
            // throw IllegalStateException, which lands in the failure branch below instead of
            // escaping.
            val paymentResult = checkNotNull(qrisRemotePaymentState.value) { "支付信息不完整，请重新进入订单" }
            val paymentId = checkNotNull(qrisPaymentId) { "支付信息不完整，请重新进入订单" }
            // The when is used as a value without an else, so the compiler makes it cover every
            // cancel result, yielding a completion or null.
            val completion = when (
                PaymentRemoteRepository.cancelPendingScanPayment(
                    paymentId,
                    paymentResult.transactionId.orEmpty().trim(),
                    qrisDialogState.channelCode.value,
                    paymentResult.shopId
                )
            ) {
                // The payment went through before the cancel took effect, so the recharge is
                // completed instead; the callback may still return null.
                ScanPaymentCancelResult.ALREADY_PAID -> completeScanRecharge(paymentResult)

                ScanPaymentCancelResult.CANCELED,
                ScanPaymentCancelResult.EXPIRED -> null
            }
            Result.success(completion)
        } catch (throwable: Throwable) {
            // Rethrowing lets coroutine cancellation reach the caller instead of being shown as a
            // failed cancel.
            if (throwable is CancellationException) {
                throw throwable
            }
            Result.failure(throwable)
        }

        val throwable = result.exceptionOrNull()
        if (throwable == null) {
            // QRIS state is cleared on every successful outcome, before any success message is
            // shown.
            clearQrisState()
            val completion = result.getOrNull()
            if (completion != null) {
                showRechargeSuccess(completion)
            }
        } else {
            CoreLogger.e("mPayment", "取消QRIS支付失败", throwable)
            // The request failure text is preferred, with the generic resource string as the
            // fallback when there is none.
            CoreProminentNoticeManager.showError(
                throwable.requestFailureTextOrNull()?.resolve(context)
                    ?: context.getString(R.string.pos_cancellation_of_payment_failed)
            )
            dialogState.value = dialogState.value?.copy(canceling = false)
        }
    } finally {
        // This also runs when cancellation is rethrown; copy on a null dialog leaves it null.
        dialogState.value = dialogState.value?.copy(canceling = false)
    }
}
