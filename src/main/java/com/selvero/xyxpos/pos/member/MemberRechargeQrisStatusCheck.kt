/*
 * Confirms a pending QRIS member recharge with the remote payment service and writes the outcome
 * into the dialog's Compose state. The status call only has to return without throwing, and the
 * completion is built from the stored remote payment and its origin. On success, the QRIS state is
 * cleared before the success view is shown. An expired code on the QRIS_V1 channel clears that
 * state and starts a fresh recharge through doRecharge with the same inputs, while any other
 * failure is logged and toasted and leaves the dialog open. On every exit, the dialog's confirming
 * flag is reset.
 */
package com.selvero.xyxpos.pos.member

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.core.data.payment.PaymentChannelCode
import com.selvero.xyxpos.core.data.payment.PaymentRemoteRepository
import com.selvero.xyxpos.core.data.payment.RemotePaymentResult
import com.selvero.xyxpos.core.data.payment.ScanPaymentExpiredException
import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.pos.bean.member.MemberRechargeDialogUiState
import com.selvero.xyxpos.pos.bean.member.MemberRechargePaymentMethodUiState
import com.selvero.xyxpos.pos.bean.member.MemberRechargeSuccessUiState
import com.selvero.xyxpos.pos.bean.order.OrderQrisPaymentDialogUiState
import com.hjq.toast.Toaster

import java.math.BigDecimal
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope

/**
 * Runs inside a coroutine, and most parameters are passed through unchanged to doRecharge for the
 * expired-code retry.
 */
internal suspend fun checkQrisRechargeStatus(
    currentQrisDialog: OrderQrisPaymentDialogUiState,
    context: Context,
    invoiceNum: String,
    qrisRemotePayment: MutableState<RemotePaymentResult?>,
    qrisRechargeOrigin: MutableState<MemberRechargeOrigin?>,
    qrisDialogState: MutableState<OrderQrisPaymentDialogUiState?>,
    onRechargeSuccess: () -> Unit,
    completedRecharge: MutableState<MemberRechargeCompletion?>,
    rechargeSuccessUiState: MutableState<MemberRechargeSuccessUiState?>,
    completionObserver: AtomicBoolean,
    selectedPayment: MemberRechargePaymentMethodUiState,
    amount: BigDecimal,
    rawShopPayChannels: List<ShopPayChannelEntity>,
    payChannelMap: Map<Long, PayChannelEntity>,
    coroutineScope: CoroutineScope,
    paymentResultPending: MutableState<Boolean>,
    qrisShopName: MutableState<String?>,
    submitting: MutableState<Boolean>,
    uiState: MemberRechargeDialogUiState,
    memberBinding: ShopDataScopeToken,
    rechargeExecutionPlan: MemberRechargeExecutionPlan,
    printRechargeReceipt: MutableState<Boolean>
) {
    try {
        // Cancellation is rethrown; every other failure becomes a failed Result
        val statusResult: Result<MemberRechargeCompletion> = try {
            // A missing payment record here, or a null id below, throws inside the try, so it
            // reaches the generic failure branch and is toasted instead of escaping.
            val qrisPayment = qrisRemotePayment.value
                ?: error("支付信息不完整，请重新进入订单")
            // The return value is not read, so success only means this call did not throw, and a
            // ScanPaymentExpiredException from it is handled in the failure branch.
            PaymentRemoteRepository.checkScanPaymentStatus(
                paymentId = requireNotNull(qrisPayment.id),
                invoiceNum = invoiceNum,
                channelCode = currentQrisDialog.channelCode.value
            )
            Result.success(
                completeScanRecharge(
                    originState = qrisRechargeOrigin,
                    result = qrisPayment
                )
            )
        } catch (throwable: Throwable) {
            // Rethrown so coroutine cancellation propagates instead of being reported as an unpaid
            // recharge, and the finally block still runs.
            if (throwable is CancellationException) throw throwable
            Result.failure(throwable)
        }
        // clearQrisState runs before showRechargeSuccess, so the QRIS dialog state is reset before
        // the completion is published.
        statusResult.onSuccess { completion ->
            clearQrisState(
                qrisState = qrisDialogState,
                paymentResultState = qrisRemotePayment,
                originState = qrisRechargeOrigin
            )
            showRechargeSuccess(
                onRefresh = onRechargeSuccess,
                context = context,
                completionState = completedRecharge,
                successState = rechargeSuccessUiState,
                active = completionObserver,
                completion = completion
            )
        }.onFailure { throwable ->
            when {
                // Only expired codes on QRIS_V1 are regenerated, and an expired code on any other
                // channel falls through to the generic branch.
                throwable is ScanPaymentExpiredException &&
                    currentQrisDialog.channelCode == PaymentChannelCode.QRIS_V1 -> {
                    Toaster.show(context.getString(com.selvero.xyxpos.core.R.string.core_common_payment_code_expired_getting_a_new_one))
                    clearQrisState(
                        qrisState = qrisDialogState,
                        paymentResultState = qrisRemotePayment,
                        originState = qrisRechargeOrigin
                    )
                    // Retries with the originally selected method and amount, starting from the
                    // QRIS state cleared just above.
                    doRecharge(
                        selectedMethod = selectedPayment,
                        amount = amount,
                        context = context,
                        shopPayChannels = rawShopPayChannels,
                        payChannelMap = payChannelMap,
                        scope = coroutineScope,
                        paymentResultPending = paymentResultPending,
                        qrisShopName = qrisShopName,
                        qrisRemotePayment = qrisRemotePayment,
                        qrisDialogState = qrisDialogState,
                        submitting = submitting,
                        uiState = uiState,
                        memberBinding = memberBinding,
                        rechargeExecutionPlan = rechargeExecutionPlan,
                        printRechargeReceipt = printRechargeReceipt,
                        qrisRechargeOrigin = qrisRechargeOrigin,
                        onRechargeSuccess = onRechargeSuccess,
                        completedRecharge = completedRecharge,
                        rechargeSuccessUiState = rechargeSuccessUiState,
                        completionObserver = completionObserver
                    )
                }

                else -> {
                    CoreLogger.e("mPayment", "QRIS支付状态查询失败", throwable)
                    Toaster.show(context.getString(com.selvero.xyxpos.pos.R.string.pos_payment_has_not_been_completed_please_try_again_later))
                    // Keeps the dialog so the cashier can check again, and ?.copy leaves a null
                    // dialog null.
                    qrisDialogState.value = qrisDialogState.value?.copy(confirming = false)
                }
            }
        }
    } finally {
        // Runs on success, failure and cancellation alike, so the confirming indicator cannot stay
        // on, and a dialog already cleared to null stays null.
        qrisDialogState.value = qrisDialogState.value?.copy(confirming = false)
    }
}
