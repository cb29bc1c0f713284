/*
 * Submits a confirmed manual refund. It first checks that the shop data scope is unchanged, then
 * calls requestPaymentRevocation. On success it clears the refund confirm state, shows a success
 * notice and reports the order through onPaymentReturnedToSettlement. Failures other than
 * cancellation are logged and shown as an error notice. The submitting flag is cleared in every
 * case.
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
import com.selvero.xyxpos.pos.bean.order.OrderRefundMethod
import java.util.concurrent.CancellationException

/**
 * 文件职责：订单页退款确认提交，撤销支付后清空退款确认状态，失败时提示错误。
 */

internal suspend fun refundConfirmSubmit(
    token: ShopDataScopeToken,
    refundConfirmOrderId: Long,
    paymentId: Long,
    currentRefundConfirmPayment: OrderReceivedPaymentUiState,
    params: OrderDetailPageParams,
    context: Context,
    reason: String,
    refundConfirmMethod: MutableState<OrderRefundMethod?>,
    refundConfirmReason: MutableState<String>,
    selectedRefundPayment: MutableState<OrderReceivedPaymentUiState?>,
    refundSubmitting: MutableState<Boolean>
) {
    try {
        // runCatching also captures CancellationException, so onFailure rethrows it to keep
        // coroutine cancellation propagating.
        runCatching {
            // 店铺数据范围已切换时直接失败，不再提交退款
            ShopDataScope.requireUnchanged(token)
            requestPaymentRevocation(
                orderId = refundConfirmOrderId,
                paymentId = paymentId,
                reason = reason,
                manualRefundConfirmed = true,
                failureText = context.getString(R.string.pos_refund_failed_please_try_again),
                failureSpeech = AruzePaySpeechEvent(
                    event = AruzeSpeechPayEvent.REFUND_FAILED,
                    payType = currentRefundConfirmPayment.label,
                    orderId = refundConfirmOrderId,
                    tableName = params.tableName
                )
            )
        }.onSuccess {
            // Resetting the method, reason and selected payment clears the confirm state, so the
            // next refund starts empty.
            refundConfirmMethod.value = null
            refundConfirmReason.value = ""
            selectedRefundPayment.value = null
            CoreProminentNoticeManager.showSuccess(context.getString(R.string.pos_ui_refunded))
            params.onPaymentReturnedToSettlement?.invoke(refundConfirmOrderId)
        }.onFailure { error ->
            if (error is CancellationException) {
                throw error
            }
            CoreLogger.e("mPayment", "订单页退款确认失败 orderId=$refundConfirmOrderId paymentId=$paymentId", error)
            // Uses the request failure text carried by the error when there is one, resolved
            // against the context. Otherwise it falls back to the generic refund failure string.
            CoreProminentNoticeManager.showError(
                error.requestFailureTextOrNull()?.resolve(context)
                    ?: context.getString(R.string.pos_refund_failed_please_try_again)
            )
        }
    } finally {
        // Because this sits in finally, refundSubmitting also resets when a cancellation is
        // rethrown.
        refundSubmitting.value = false
    }
}
