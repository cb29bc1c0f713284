/*
 * Runs a member payment for one order and keeps the customer display, on-screen notices and a
 * local payment session in step with the outcome. A local session is opened on the IO dispatcher
 * before the remote payment is created, and any accepted remote result is marked PAID. On success
 * the confirmed payment is published and the order page is notified. On failure,
 * requiresPaymentResultConfirmation separates an unknown result, which keeps the session and shows
 * a paying state, from a definite failure, which releases the session and shows an error. The
 * paymentRequesting flag brackets the whole run.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayPayload
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.PaymentRemoteRepository
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.payment.RemoteConfirmedPaymentProjectionCoordinator
import com.selvero.xyxpos.core.data.payment.requiresPaymentResultConfirmation
import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Suspends until the attempt finishes. Only cancellation escapes to the caller, because every
 * other error from opening the session or from the remote call becomes a failure result that is
 * handled here. payAmount is used unchanged for the display, the remote request and the published
 * projection.
 */
internal suspend fun runMemberPayment(
    context: Context,
    currentMemberPaymentDialogMethod: ShopPayChannelEntity,
    payChannelMap: Map<Long, PayChannelEntity>,
    payAmount: BigDecimal,
    memberPaymentOrderId: Long,
    vipMemId: Long,
    currentDeskId: Long?,
    paymentRequesting: MutableState<Boolean>,
    currentPayChannel: PayChannelEntity?,
    selectedEraseConfigId: MutableState<Long?>,
    orderDetailPageParams: OrderDetailPageParams
) {
    // This is set before any work so the UI sees a request in progress. The finally block clears
    // it on every exit, including cancellation.
    paymentRequesting.value = true
    // This stays null if beginLocalPaymentSession throws, and that null is what the failure branch
    // passes to releaseLocalPaymentSession.
    var localPaymentSession: Any? = null
    try {
        // 会员支付开始后先把顾显切换到确认中状态。
        CustomerDisplayManager.showPayment(
            CustomerDisplayPayload(
                title = context.getString(R.string.core_common_member_payment),
                payName = currentMemberPaymentDialogMethod.resolvePaymentMethodLabel(payChannelMap).ifBlank {
                    context.getString(
                        R.string.core_ui_member_payment
                    )
                },
                memberAmountDueText = formatCurrency(payAmount),
                message = context.getString(R.string.core_ui_confirming_payment)
            )
        )

        // 取消异常继续向上抛出，其余异常转为失败结果。
        val requestResult = try {
            withContext(Dispatchers.IO) {
                // selectedEraseConfigId is read once here, so a later change to it does not alter
                // the session already opened for this attempt.
                localPaymentSession = beginLocalPaymentSession(
                    memberPaymentOrderId,
                    payAmount,
                    selectedEraseConfigId.value
                )
            }
            // 会员支付受理成功即按已支付处理。
            Result.success(
                PaymentRemoteRepository.createCommonPayment(
                    memberPaymentOrderId,
                    payAmount,
                    currentMemberPaymentDialogMethod,
                    currentPayChannel,
                    vipMemId,
                    source = PaymentRequestSource.POS
                ).copy(payStatus = PayStatus.PAID)
            )
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            Result.failure(error)
        }

        requestResult.onSuccess { remoteResult ->
            RemoteConfirmedPaymentProjectionCoordinator.publishAndEnqueueOrderPayment(
                memberPaymentOrderId,
                currentDeskId,
                currentMemberPaymentDialogMethod,
                payChannelMap,
                payAmount,
                BigDecimal.ZERO,
                PaymentRequestSource.POS,
                remoteResult
            )
            // This runs only after the projection has been published, and it passes the id taken
            // from the remote result.
            notifyPaymentCompleted(
                orderDetailPageParams,
                memberPaymentOrderId,
                remoteResult.id
            )
            CoreProminentNoticeManager.showSuccess(context.getString(R.string.core_common_payment_successful))
            CustomerDisplayManager.showPaymentResult(
                context.getString(R.string.core_common_payment_successful),
                context.getString(R.string.core_ui_member_payment_received),
                true
            )
        }.onFailure { error ->
            // 支付结果明确失败时释放本地会话。
            val shouldManuallyConfirm = error.requiresPaymentResultConfirmation()
            // An unknown outcome may still settle as paid, so the local session is kept open in
            // that case.
            if (!shouldManuallyConfirm) {
                try {
                    withContext(Dispatchers.IO) {
                        releaseLocalPaymentSession(localPaymentSession)
                    }
                } catch (releaseError: Throwable) {
                    // A release error is only logged as a warning. It never replaces the original
                    // payment failure, and the error log and notices below still run.
                    if (releaseError is CancellationException) throw releaseError
                    CoreLogger.w(
                        "mPayment",
                        "会员支付失败后的本地会话释放异常 orderId=$memberPaymentOrderId error=${releaseError.message.orEmpty()}"
                    )
                }
            }
            CoreLogger.e(
                "mPayment",
                "订单页创建会员支付失败 orderId=$memberPaymentOrderId vipMemId=$vipMemId resultUnknown=$shouldManuallyConfirm",
                error
            )
            // When the result is unknown, the display returns to the same confirming screen shown
            // at the start, and the staff see an info notice instead of an error.
            if (shouldManuallyConfirm) {
                CustomerDisplayManager.showPayment(
                    CustomerDisplayPayload(
                        title = context.getString(R.string.core_common_member_payment),
                        payName = currentMemberPaymentDialogMethod.resolvePaymentMethodLabel(payChannelMap).ifBlank {
                            context.getString(
                                R.string.core_ui_member_payment
                            )
                        },
                        memberAmountDueText = formatCurrency(payAmount),
                        message = context.getString(R.string.core_ui_confirming_payment)
                    )
                )
                CoreProminentNoticeManager.showInfo(context.getString(R.string.core_paying))
            } else {
                CustomerDisplayManager.showPaymentResult(
                    context.getString(R.string.core_ui_payment_failed),
                    context.getString(R.string.core_ui_try_again),
                    false
                )
                CoreProminentNoticeManager.showError(
                    resolvePaymentFailureMessage(
                        context,
                        error,
                        R.string.core_common_member_payment_failed_try_again
                    )
                )
            }
        }
    } finally {
        paymentRequesting.value = false
    }
}
