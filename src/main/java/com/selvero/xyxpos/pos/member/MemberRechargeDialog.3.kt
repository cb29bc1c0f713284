package com.selvero.xyxpos.pos.member

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.PaymentChannelCode
import com.selvero.xyxpos.core.data.payment.PaymentPaySourceEnum
import com.selvero.xyxpos.core.data.payment.PaymentRemoteRepository
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.payment.RemotePaymentCreatedLocalStateException
import com.selvero.xyxpos.core.data.payment.RemotePaymentResult
import com.selvero.xyxpos.core.data.payment.requiresPaymentResultConfirmation
import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.member.MemberRechargeDialogUiState
import com.selvero.xyxpos.pos.bean.member.MemberRechargePaymentMethodUiState
import com.selvero.xyxpos.pos.bean.member.MemberRechargeSuccessUiState
import com.selvero.xyxpos.pos.bean.order.OrderQrisPaymentDialogUiState
import com.selvero.xyxpos.pos.order.resolvePaymentMethodLabel
import com.hjq.toast.Toaster
import kotlinx.coroutines.CoroutineScope
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

// Recharge submission flow of the member recharge dialog: checks the selected payment method
// and amount, puts the dialog into its QRIS or submitting state, and then launches the payment
// request and handles its outcome.
private fun doRecharge(
    selectedMethod: MemberRechargePaymentMethodUiState?,
    amount: BigDecimal,
    context: Context,
    shopPayChannels: List<ShopPayChannelEntity>,
    payChannelMap: Map<Long, PayChannelEntity>,
    scope: CoroutineScope,
    paymentResultPending: MutableState<Boolean>,
    rechargeRemark: MutableState<String>,
    qrisRemotePayment: MutableState<RemotePaymentResult?>,
    qrisDialogState: MutableState<OrderQrisPaymentDialogUiState?>,
    submitting: MutableState<Boolean>,
    uiState: MemberRechargeDialogUiState,
    memberBinding: ShopDataScopeToken?,
    rechargeExecutionPlan: MemberRechargeExecutionPlan,
    printRechargeReceipt: MutableState<Boolean>,
    qrisRechargeOrigin: MutableState<MemberRechargeOrigin?>,
    onRechargeSuccess: () -> Unit,
    completedRecharge: MutableState<MemberRechargeCompletion?>,
    rechargeSuccessUiState: MutableState<MemberRechargeSuccessUiState?>,
    completionObserver: AtomicBoolean,
) {
    // A payment whose result is still unconfirmed blocks any new recharge, so one top-up cannot be
    // charged twice. A missing method selection is ignored silently.
    if (paymentResultPending.value || selectedMethod == null) return
    if (amount <= BigDecimal.ZERO) {
        Toaster.show(context.getString(R.string.pos_enter_top_up_amount))
        return
    }
    // The selected method must still be among the shop's channels. A stale selection is rejected
    // before any request is sent.
    val method = shopPayChannels.firstOrNull { it.id == selectedMethod.id }
    if (method == null) {
        Toaster.show(context.getString(R.string.pos_top_up_method_unavailable))
        return
    }
    val payChannel = method.channelId?.let(payChannelMap::get)
    val channelCode = PaymentChannelCode.fromValue(
        memberRechargeChannelCode(method, payChannelMap),
    )
    // A null channel code is never in this set, so unknown channels take the direct-payment path.
    val isScanPayment = channelCode in setOf(PaymentChannelCode.QRIS_V1, PaymentChannelCode.CDCP_V1)
    val scanPaymentLoadingState = channelCode
        ?.takeIf { isScanPayment }
        ?.let { code ->
            val label = method
                .resolvePaymentMethodLabel(payChannelMap)
                .ifBlank { payChannel?.code.orEmpty() }
            OrderQrisPaymentDialogUiState(
                channelCode = code,
                title = label,
                rechargeRemark = rechargeRemark.value,
                methodLabel = label,
                amount = amount,
                qrCodeContent = "",
                isLoading = true,
            )
        }
    // The loading dialog appears before the network call so the cashier sees progress. The
    // previous remote payment is cleared so stale QR data cannot be shown or confirmed.
    if (scanPaymentLoadingState != null) {
        qrisRemotePayment.value = null
        qrisDialogState.value = scanPaymentLoadingState
    }
    submitting.value = true
    scope.launchIsolated {
        try {
            val pendingRecharge = runCatching {
                val memberBinding = requireNotNull(memberBinding)
                // If the shop scope changed after the member was bound, this throws. Like a null
                // binding, it ends up as a failure in onFailure below rather than a crash.
                ShopDataScope.requireUnchanged(memberBinding)
                val database = CoreDatabaseManager.getDatabase()
                val pendingRecharge = MemberRechargeOrigin(
                    database = database,
                    binding = memberBinding,
                    uiState = uiState,
                    amount = amount,
                    paymentMethodLabel = method.resolvePaymentMethodLabel(payChannelMap),
                    printRechargeReceipt = printRechargeReceipt.value,
                )
                if (isScanPayment) {
                    // This holds whenever isScanPayment is true, because a code in the scan set is
                    // non-null and the loading state is built from it.
                    val pendingState = checkNotNull(scanPaymentLoadingState) { "充值方式不可用" }
                    // For CDCP_V1 the QR code is rendered locally, so the server's qrCode is
                    // neither required nor shown. The dialog gets an empty qrCodeContent.
                    val generatesLocalQrCode = pendingState.channelCode ==
                        PaymentChannelCode.CDCP_V1
                    val payment = PaymentRemoteRepository.createCommonPayment(
                        orderId = 0L,
                        payAmount = amount,
                        shopPayChannel = method,
                        payChannel = payChannel,
                        memberId = uiState.memberId,
                        promotionTargetId = rechargeExecutionPlan.promotionTargetId,
                        paySource = PaymentPaySourceEnum.RECHARGE,
                        requestSource = PaymentRequestSource.POS,
                        payStatus = PayStatus.UNPAID,
                    )
                    // A scan payment that is already PAID completes at once and skips the QR
                    // dialog.
                    if (payment.payStatus == PayStatus.PAID) {
                        MemberRechargeCompletion(
                            origin = pendingRecharge,
                            payment = payment,
                        )
                    } else {
                        val hasActionableQrisPayment = pendingState.channelCode ==
                            PaymentChannelCode.QRIS_V1 &&
                            payment.id != null &&
                            !payment.transactionId.isNullOrBlank() &&
                            !payment.qrCode.isNullOrBlank()
                        val hasActionableGenericScanPayment = generatesLocalQrCode &&
                            payment.id != null &&
                            !payment.transactionId.isNullOrBlank()
                        // The lazy message of check throws directly, so the failure seen later is
                        // RemotePaymentCreatedLocalStateException carrying the payment id, not the
                        // usual IllegalStateException.
                        check(hasActionableQrisPayment || hasActionableGenericScanPayment) {
                            throw RemotePaymentCreatedLocalStateException(
                                orderId = 0L,
                                paymentId = payment.id,
                                throwable = IllegalStateException("支付信息不完整，请重新发起支付"),
                            )
                        }
                        qrisRemotePayment.value = payment
                        qrisRechargeOrigin.value = pendingRecharge
                        qrisDialogState.value = pendingState.copy(
                            isLoading = false,
                            qrCodeContent = if (generatesLocalQrCode) {
                                ""
                            } else {
                                payment.qrCode.orEmpty()
                            },
                            payId = payment.payNo,
                        )
                        // Null means the result is awaited through the QR dialog, so no success is
                        // shown here and the dialog stays open.
                        null
                    }
                } else {
                    val payment = PaymentRemoteRepository.createCommonPayment(
                        orderId = 0L,
                        payAmount = amount,
                        shopPayChannel = method,
                        payChannel = payChannel,
                        memberId = uiState.memberId,
                        promotionTargetId = rechargeExecutionPlan.promotionTargetId,
                        paySource = PaymentPaySourceEnum.RECHARGE,
                        requestSource = PaymentRequestSource.POS,
                    )
                    if (payment.payStatus == PayStatus.PAID) {
                        MemberRechargeCompletion(
                            origin = pendingRecharge,
                            payment = payment,
                        )
                    } else {
                        // A non-scan payment must come back PAID in this response. Otherwise the
                        // created payment id is kept in the exception so the result can still be
                        // traced.
                        throw RemotePaymentCreatedLocalStateException(
                            orderId = 0L,
                            paymentId = payment.id,
                            throwable = IllegalStateException("充值支付尚未确认到账 payment=$payment"),
                        )
                    }
                }
            }.onFailure { throwable ->
                // Cancellation is not a payment failure; let it propagate.
                if (throwable is CancellationException) throw throwable
            }
            // Success with a null completion is the waiting QR case and needs no action.
            pendingRecharge.onSuccess { completion ->
                if (completion != null) {
                    // QR state is cleared before success is shown so the dialog and the success
                    // view are never both active.
                    clearQrisState(qrisDialogState, qrisRemotePayment, qrisRechargeOrigin)
                    showRechargeSuccess(
                        onRechargeSuccess,
                        context,
                        completedRecharge,
                        rechargeSuccessUiState,
                        completionObserver,
                        completion,
                    )
                }
            }.onFailure { throwable ->
                clearQrisState(qrisDialogState, qrisRemotePayment, qrisRechargeOrigin)
                val paymentResultUnknown = requiresPaymentResultConfirmation(throwable)
                // When true, this disables further recharges through the guard at the top. When
                // false, it lets the cashier retry.
                paymentResultPending.value = paymentResultUnknown
                CoreLogger.e(
                    "mPayment",
                    (
                        "会员充值未完成 memberId=${uiState.memberId} " +
                            "resultUnknown=$paymentResultUnknown"
                        ),
                    throwable,
                )
                CoreProminentNoticeManager.showError(
                    message = if (paymentResultUnknown) {
                        // An unknown result is reported as still paying rather than failed, so the
                        // cashier does not charge again.
                        context.getString(com.selvero.xyxpos.core.R.string.core_paying)
                    } else {
                        throwable.requestFailureTextOrNull()?.resolve(context)
                            ?: context.getString(R.string.pos_top_up_payment_failed_try_again)
                    },
                )
            }
        } finally {
            // Reset on every path, including failure and cancellation, so the submit control never
            // stays locked.
            submitting.value = false
        }
    }
}
