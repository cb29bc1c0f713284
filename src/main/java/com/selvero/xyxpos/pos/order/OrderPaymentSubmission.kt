/*
 * Runs one order payment from the payment dialog by one of three paths: a local-only completion
 * when the device cannot reach the payment backend, a remote payment created through the backend,
 * or a local completion after the backend rejects with OfflineOrderPaymentAllowed. invoke drives
 * the flow and keeps paymentRequesting true until a finally block clears it on every exit. A
 * session-handle holder goes into the processing steps and is read again by handleFailure, which
 * releases or keeps that session. After success the cash drawer is opened, the order page is
 * notified and a success notice is shown.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleCoroutineScope

import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.data.payment.OfflineOrderPaymentAllowed
import com.selvero.xyxpos.core.data.payment.OrderPaymentRequestAmountMode
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionHandle
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.PaymentBackendCommands
import com.selvero.xyxpos.core.data.payment.PaymentRemoteRepository
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.payment.RemoteConfirmedPaymentProjectionCoordinator
import com.selvero.xyxpos.core.data.payment.RemotePaymentResult
import com.selvero.xyxpos.core.data.payment.requiresPaymentResultConfirmation
import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.print.cashdrawer.openCheckoutCashDrawer
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.pos.R

import java.math.BigDecimal
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.jvm.internal.Ref

/**
 * Each instance carries the inputs for one submission; paymentRequesting and selectedEraseConfigId
 * are MutableState values, so writes made here are seen by anything observing them.
 */
internal class OrderPaymentSubmission(
    private val currentPaymentDialogMethod: ShopPayChannelEntity,
    private val currentPayChannel: PayChannelEntity?,
    private val context: Context,
    private val dialogOrderId: Long?,
    private val payAmount: BigDecimal,
    private val cashDrawerScope: LifecycleCoroutineScope,
    private val cashDrawerToken: ShopDataScopeToken,
    private val amountMode: OrderPaymentRequestAmountMode,
    private val currentDeskId: Long?,
    private val payChannelMap: Map<Long, PayChannelEntity>,
    private val changeAmount: BigDecimal?,
    private val paymentRequesting: MutableState<Boolean>,
    private val selectedEraseConfigId: MutableState<Long?>,
    private val thisOrderDetailPageParams: OrderDetailPageParams,
) {

    /**
     * Early returns and exceptions that escape, such as a null changeAmount after a remote
     * success, still pass through the finally block.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        paymentRequesting.value = true
        // The same holder is handed to the processing step of whichever path runs and later read
        // through element by handleFailure, so that step and the cleanup see one shared reference.
        val paymentSession = Ref.ObjectRef<OrderPaymentSessionHandle?>()
        try {
            val canAttemptRemotePayment = PaymentBackendCommands.canAttemptFromCurrentDevice()
            val canOfflinePayment = currentPaymentDialogMethod.canCompleteOfflinePayment(currentPayChannel)
            // Example: no remote attempt is possible and the method cannot complete offline, so an
            // error notice is shown and nothing is recorded.
            if (!canAttemptRemotePayment && !canOfflinePayment) {
                CoreProminentNoticeManager.showError(context.getString(CoreR.string.core_common_offline_online_payments_unavailable))
                return
            }

            // Set only when the remote backend created the payment
            var confirmedPayment: RemotePaymentResult? = null
            // When remote is unavailable, reaching this branch means canOfflinePayment is true, so
            // the order is completed locally and confirmedPayment stays null.
            if (!canAttemptRemotePayment) {
                CoreLogger.i(
                    "mPayment",
                    "离线支付跳过远端支付单 orderId=$dialogOrderId methodId=${currentPaymentDialogMethod.id} amount=$payAmount"
                )
                // Cancellation is rethrown, every other failure is handled below
                val localResult = runCatching {
                    withContext(Dispatchers.IO) {
                        // Runs on the IO dispatcher; its failure is only inspected after
                        // withContext returns.
                        LocalResultPaymentCompletion(
                            paymentSession = paymentSession,
                            dialogOrderId = dialogOrderId,
                            payAmount = payAmount,
                            amountMode = amountMode,
                            currentDeskId = currentDeskId,
                            currentPaymentDialogMethod = currentPaymentDialogMethod,
                            payChannelMap = payChannelMap,
                            changeAmount = changeAmount,
                            selectedEraseConfigId = selectedEraseConfigId
                        ).invoke(this)
                    }
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                }
                // On a local failure the method returns before the cash drawer or success notice,
                // leaving handleFailure to decide whether to release the session.
                localResult.exceptionOrNull()?.let { error ->
                    handleFailure(dialogOrderId, context, paymentSession, error)
                    return
                }
            } else {
                // Marking the order as processing and creating the remote payment share one
                // runCatching, so a failure in either step, including a null dialogOrderId at the
                // !!, lands in remoteResult.
                val remoteResult = runCatching {
                    withContext(Dispatchers.IO) {
                        markDialogPaymentProcessing(
                            paymentSession,
                            dialogOrderId!!,
                            payAmount,
                            amountMode,
                            selectedEraseConfigId
                        )
                    }
                    // The returned result is copied with payStatus forced to PAID before it is
                    // published and its id is used.
                    PaymentRemoteRepository.createCommonPayment(
                        orderId = dialogOrderId!!,
                        amount = payAmount,
                        paymentMethod = currentPaymentDialogMethod,
                        payChannel = currentPayChannel,
                        source = PaymentRequestSource.POS,
                        allowOfflinePayment = canOfflinePayment,
                    ).copy(payStatus = PayStatus.PAID)
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                }
                val remoteError = remoteResult.exceptionOrNull()
                if (remoteError == null) {
                    val result = remoteResult.getOrThrow()
                    // changeAmount!! sits outside runCatching, so a null here escapes invoke after
                    // the remote payment already exists.
                    RemoteConfirmedPaymentProjectionCoordinator.publishAndEnqueueOrderPayment(
                        orderId = dialogOrderId!!,
                        deskId = currentDeskId,
                        paymentMethod = currentPaymentDialogMethod,
                        payChannelMap = payChannelMap,
                        amount = payAmount,
                        changeAmount = changeAmount!!,
                        paymentSource = PaymentRequestSource.POS,
                        remotePayment = result,
                    )
                    // Keeping the remote result lets the completion notice carry the backend
                    // payment id.
                    confirmedPayment = result
                } else if (remoteError is OfflineOrderPaymentAllowed) {
                    // The backend refused the remote payment but allows offline completion, so the
                    // order is completed locally with no remote id; a failure here goes through
                    // the same handleFailure path.
                    val localResult = runCatching {
                        withContext(Dispatchers.IO) {
                            completeLocalOrderPayment(
                                dialogOrderId!!,
                                currentDeskId,
                                currentPaymentDialogMethod,
                                payChannelMap,
                                payAmount,
                                changeAmount!!
                            )
                        }
                    }.onFailure { error ->
                        if (error is CancellationException) throw error
                    }
                    localResult.exceptionOrNull()?.let { error ->
                        handleFailure(dialogOrderId, context, paymentSession, error)
                        return
                    }
                } else {
                    // Any other remote error ends the submission without opening the drawer.
                    handleFailure(dialogOrderId, context, paymentSession, remoteError)
                    return
                }
            }

            // Example: amountMode CASH_TENDER with payAmount 50.00 passes 50.00 to the drawer; any
            // other mode passes BigDecimal.ZERO.
            openCheckoutCashDrawer(
                context,
                cashDrawerScope,
                cashDrawerToken,
                dialogOrderId!!,
                payAmount.takeIf { amountMode == OrderPaymentRequestAmountMode.CASH_TENDER } ?: BigDecimal.ZERO,
            )

            // Only the remote path supplies a payment id; both local paths use the overload
            // without one.
            if (confirmedPayment != null) {
                notifyPaymentCompleted(thisOrderDetailPageParams, dialogOrderId, confirmedPayment.id)
            } else {
                notifyPaymentCompleted(thisOrderDetailPageParams, dialogOrderId)
            }

            CoreProminentNoticeManager.showSuccess(context.getString(CoreR.string.core_common_payment_successful))
        } finally {
            // Clearing the flag here means a cancelled or failed submission never leaves the
            // dialog marked as requesting.
            paymentRequesting.value = false
        }
    }

    /**
     * Chooses cleanup and user feedback from whether the error leaves the payment outcome unknown.
     */
    private suspend fun handleFailure(
        orderId: Long?,
        context: Context,
        paymentSession: Ref.ObjectRef<OrderPaymentSessionHandle?>,
        e: Throwable,
    ) {
        // When the result needs confirmation, the payment may have gone through, so the session is
        // kept rather than reset.
        val resultUnknown = e.requiresPaymentResultConfirmation()
        val isQrisFlow = false
        if (!resultUnknown){
            // The reset runs on IO; a failure in it is logged but never replaces the original
            // error or stops the notice below.
            try {
                withContext(Dispatchers.IO){
                    OrderUtil.resetPaymentProcessing(paymentSession.element)
                }
            } catch (releaseError: Throwable) {
                // Cancellation still propagates so the caller's coroutine stops, while any other
                // release failure is only logged at warning level.
                if (releaseError is CancellationException) throw releaseError
                CoreLogger.w(
                    "mPayment",
                    "订单支付失败后的本地会话释放异常 orderId=$orderId error=${releaseError.message.orEmpty()}",
                )
            }
        }
        if (resultUnknown) {
            CoreLogger.e(
                "mPayment",
                "订单页创建支付失败 orderId=$orderId qris=$isQrisFlow resultUnknown=$resultUnknown",
                e,
            )
        }else {
            CoreLogger.e(
                "mPayment",
                "订单页创建支付失败 orderId=$orderId qris=$isQrisFlow resultUnknown=$resultUnknown",
                e,
            )
        }
        // An unknown outcome shows an in-progress info notice instead of an error, since the
        // payment may still complete.
        if (resultUnknown) {
            CoreProminentNoticeManager.showInfo(context.getString(CoreR.string.core_paying))
        } else {
            // The error and a pos string resource are handed to resolvePaymentFailureMessage to
            // build the text shown.
            CoreProminentNoticeManager.showError(
                resolvePaymentFailureMessage(
                    context,
                    e,
                    R.string.pos_payment_failed_try_again,
                ),
            )
        }
    }

}
