/*
 * Submits a refund of one received payment from the order page and updates the Compose state
 * behind the refund dialog. The scope check and the revocation request share one runCatching, so
 * the success branch closes the dialog, confirms and reports back to settlement, while the failure
 * branch logs and shows an error. The submitting flag is cleared however the call ends.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.speech.AruzePaySpeechEvent
import com.selvero.xyxpos.core.speech.AruzeSpeechPayEvent
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderReceivedPaymentUiState
import java.util.concurrent.CancellationException

internal suspend fun refundPayment(
    token: ShopDataScopeToken,
    refundOrderId: Long,
    paymentId: Long,
    currentRefundPayment: OrderReceivedPaymentUiState,
    params: OrderDetailPageParams,
    context: Context,
    reason: String,
    refundDialogVisibleDelegate: MutableState<Boolean>,
    selectedRefundPaymentDelegate: MutableState<OrderReceivedPaymentUiState?>,
    refundSubmittingDelegate: MutableState<Boolean>,
) {
    try {
        runCatching {
            // A throw from requireUnchanged is caught by the same runCatching, so it takes the
            // same failure branch as a failed request.
            ShopDataScope.requireUnchanged(token)
            // The refund is sent with manualRefundConfirmed set to false, along with a fallback
            // failure text and a REFUND_FAILED speech event built from the payment label and table
            // name.
            requestPaymentRevocation(
                orderId = refundOrderId,
                paymentId = paymentId,
                reason = reason,
                manualRefundConfirmed = false,
                failureText = context.getString(R.string.pos_refund_failed_please_try_again),
                failureSpeech = AruzePaySpeechEvent(
                    event = AruzeSpeechPayEvent.REFUND_FAILED,
                    payType = currentRefundPayment.label,
                    orderId = refundOrderId,
                    tableName = params.tableName,
                ),
            )
        }
            .onSuccess {
                refundDialogVisibleDelegate.value = false
                selectedRefundPaymentDelegate.value = null
                CoreProminentNoticeManager.showSuccess(context.getString(R.string.pos_ui_refunded))
                // This callback is optional and is skipped when the page params hold no handler.
                params.onPaymentReturnedToSettlement?.invoke(refundOrderId)
            }
            .onFailure { throwable ->
                if (throwable is CancellationException) {
                    // runCatching also catches coroutine cancellation, so rethrowing it keeps
                    // cancellation propagating instead of turning it into an error notice.
                    throw throwable
                }
                CoreLogger.e(
                    tag = "mPayment",
                    message = "订单页退款失败 orderId=$refundOrderId paymentId=$paymentId",
                    throwable = throwable,
                )
                // The request's own failure text is preferred, and the generic refund-failed
                // string is used when there is none.
                val message = throwable.requestFailureTextOrNull()?.resolve(context)
                    ?: context.getString(R.string.pos_refund_failed_please_try_again)
                CoreProminentNoticeManager.showError(message)
            }
    } finally {
        // Because this runs in finally, the flag resets after success, after a handled failure and
        // after the rethrown cancellation.
        refundSubmittingDelegate.value = false
    }
}
