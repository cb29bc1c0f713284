/*
 * Cancels a pending QRIS payment from the order page and brings the local screen state, the stored
 * pending session and the customer display into line with the server's answer. The function reads
 * the remote payment result and the channel snapshot from the shared Compose states and validates
 * them before making any server call. It then branches on the cancel result: a paid result hands a
 * session to completeConfirmedQrisPayment, and a canceled or expired result removes the stored
 * session, clears the states and shows the settlement view again. The dialog's canceling flag ends
 * up false on every path.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayAmountLine
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayPayload
import com.selvero.xyxpos.core.data.payment.OrderPaymentChannelSnapshot
import com.selvero.xyxpos.core.data.payment.PaymentRemoteRepository
import com.selvero.xyxpos.core.data.payment.QrisPendingSession
import com.selvero.xyxpos.core.data.payment.QrisPendingSessionStore
import com.selvero.xyxpos.core.data.payment.QrisSessionSource
import com.selvero.xyxpos.core.data.payment.RemotePaymentResult
import com.selvero.xyxpos.core.data.payment.ScanPaymentCancelResult
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderPageUiState
import com.selvero.xyxpos.pos.bean.order.OrderQrisPaymentDialogUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderOpenDeskInfoUiState

import java.math.BigDecimal
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Asks the server to cancel a pending QRIS scan payment and acts on its answer. ALREADY_PAID
 * completes the order as paid. CANCELED or EXPIRED drops the local session and returns the screen
 * to settlement. Any failure leaves the dialog open with canceling reset.
 */
internal suspend fun cancelOrderQrisPayment(
    context: Context,
    paymentId: Long?,
    state: OrderQrisPaymentDialogUiState,
    orderId: Long?,
    remotePaymentState: MutableState<RemotePaymentResult?>,
    snapshotState: MutableState<OrderPaymentChannelSnapshot?>,
    amountState: MutableState<BigDecimal>,
    changeAmountState: MutableState<BigDecimal>,
    deskIdState: MutableState<Long?>,
    createdAtState: MutableState<Long?>,
    params: OrderDetailPageParams,
    dialogState: MutableState<OrderQrisPaymentDialogUiState?>,
    orderIdState: MutableState<Long?>,
    displayPageState: OrderPageUiState,
    displayOpenDeskInfo: StartOrderOpenDeskInfoUiState
) {
    // The finally block resets canceling on every exit, including coroutine cancellation, which
    // onFailure rethrows rather than handling.
    try {
        // This flag is set inside the CANCELED/EXPIRED branch and read later in onSuccess. It
        // controls whether the success notice is shown.
        var expired = false
        // Result is true when the payment turned out to be already paid and was completed
        runCatching {
            // A missing remote result or snapshot throws IllegalStateException through error().
            // The outer runCatching catches it, so the case ends in onFailure with the dialog
            // still open.
            val remote = remotePaymentState.value
                ?: error(context.getString(R.string.pos_the_payment_information_is_incomplete_please_initiate_payment_again))
            val snapshot = snapshotState.value
                ?: error(context.getString(R.string.pos_the_payment_information_is_incomplete_please_initiate_payment_again))
            // A null transaction id becomes an empty string, so a null, empty or whitespace-only
            // id all fail the check below.
            val transactionId = remote.transactionId.orEmpty().trim()
            check(transactionId.isNotBlank()) {
                context.getString(R.string.pos_the_payment_information_is_incomplete_please_initiate_payment_again)
            }
            // A null paymentId fails here, before any server call, and takes the same failure
            // path.
            val requiredPaymentId = checkNotNull(paymentId) {
                context.getString(R.string.pos_the_payment_information_is_incomplete_please_initiate_payment_again)
            }
            when (
                val cancelResult = PaymentRemoteRepository.cancelPendingScanPayment(
                    paymentId = requiredPaymentId,
                    invoiceNum = transactionId,
                    channelCode = state.channelCode.value,
                    expectedShopId = remote.shopId
                )
            ) {
                ScanPaymentCancelResult.ALREADY_PAID -> {
                    // The stored session is read on the IO dispatcher. A read failure is logged
                    // and treated as null, while CancellationException is rethrown so it is not
                    // swallowed. If orderId is null, requireNotNull fails inside this inner block,
                    // which yields null. The orderId!! in the fallback then throws inside the
                    // outer block, so the call ends in onFailure.
                    val persistedSession = runCatching {
                        withContext(Dispatchers.IO) {
                            loadPersistedPaidSession(
                                remotePayment = remote,
                                orderId = requireNotNull(orderId)
                            )
                        }
                    }.onFailure { error ->
                        if (error is CancellationException) throw error
                        CoreLogger.e(
                            "mPayment",
                            "在线支付已到账但本地会话读取失败 orderId=${orderId} paymentId=${requiredPaymentId}",
                            error
                        )
                    }.getOrNull()
                    // A stored session is reused only if its source, shop, order and remote
                    // payment id all match this payment. Otherwise a session is rebuilt from the
                    // current states, and createdAt falls back to the current time.
                    val paidSession =
                        persistedSession?.takeIf { session ->
                            session.source == QrisSessionSource.POS &&
                                session.shopId == remote.shopId &&
                                session.orderId == orderId &&
                                session.remotePayment.id == requiredPaymentId
                        } ?: QrisPendingSession(
                            shopId = remote.shopId,
                            orderId = orderId!!,
                            methodId = snapshot.paymentMethodId,
                            amount = amountState.value,
                            changeAmount = changeAmountState.value,
                            deskId = deskIdState.value,
                            source = QrisSessionSource.POS,
                            channelSnapshot = snapshot,
                            remotePayment = remote,
                            createdAtMillis = createdAtState.value ?: System.currentTimeMillis()
                        )
                    // Completion takes the place of the clear-and-return path. The block's value
                    // of true makes onSuccess skip the settlement handling.
                    completeConfirmedQrisPayment(
                        context = context,
                        params = params,
                        qrisDialogState = dialogState,
                        channelSnapshotState = snapshotState,
                        remoteResultState = remotePaymentState,
                        pendingOrderIdState = orderIdState,
                        deskIdState = deskIdState,
                        paidAmountState = amountState,
                        changeAmountState = changeAmountState,
                        createdAtState = createdAtState,
                        session = paidSession
                    )
                    true
                }
                ScanPaymentCancelResult.CANCELED,
                ScanPaymentCancelResult.EXPIRED -> {
                    // CANCELED and EXPIRED share this handling. Only the notice differs: expired
                    // is true only for EXPIRED.
                    expired = cancelResult == ScanPaymentCancelResult.EXPIRED
                    // Failing to remove the stored session is logged but does not fail the cancel.
                    // The block still returns false, so the screen still goes back to settlement.
                    runCatching {
                        withContext(Dispatchers.IO) {
                            QrisPendingSessionStore.remove(
                                shopId = remote.shopId,
                                orderId = requireNotNull(orderId),
                                paymentId = requiredPaymentId
                            )
                        }
                    }.onFailure { error ->
                        if (error is CancellationException) throw error
                        CoreLogger.e(
                            "mPayment",
                            "在线支付已取消但本地会话清理失败 orderId=${orderId} paymentId=${requiredPaymentId}",
                            error
                        )
                    }
                    false
                }
            }
        }.onSuccess { paid ->
            if (!paid) {
                // For example, CANCELED shows the success notice, while EXPIRED skips it and still
                // clears the states.
                if (!expired) {
                    CoreProminentNoticeManager.showInfo(context.getString(R.string.pos_cancellation_of_payment_successfully))
                }
                // The order id is captured before the clear call, which receives orderIdState, so
                // the callback below gets the id as it was before clearing.
                val currentOrderId = orderIdState.value
                clearQrisPaymentState(
                    qrisDialogState = dialogState,
                    channelSnapshotState = snapshotState,
                    remoteResultState = remotePaymentState,
                    pendingOrderIdState = orderIdState,
                    deskIdState = deskIdState,
                    paidAmountState = amountState,
                    changeAmountState = changeAmountState,
                    createdAtState = createdAtState
                )
                // The settlement callback runs only when an order id was present and the callback
                // is set.
                currentOrderId?.let { orderId -> params.onPaymentReturnedToSettlement?.invoke(orderId) }
                // The customer display is rebuilt from the page state. Bill rows with a label
                // resource id use that string and fall back to the raw label otherwise. The guest
                // count is sent only when params.deskId is not null.
                CustomerDisplayManager.showSettlement(
                    payload = CustomerDisplayPayload(
                        title = context.getString(com.selvero.xyxpos.core.R.string.core_common_checkout),
                        tableName = params.tableName,
                        lines = displayPageState.dishes.toDishCustomerDisplayLines(context),
                        totalText = displayPageState.totalDueText,
                        receivedText = displayPageState.receivedAmountText,
                        remainingText = displayPageState.remainingAmountText,
                        guestCountText = if (params.deskId != null) displayOpenDeskInfo.guestCountText else "",
                        remark = displayPageState.orderRemarkText,
                        settlementBreakdownLines = displayPageState.billRows.map { row ->
                            CustomerDisplayAmountLine(
                                label = row.labelResId?.let { context.getString(it) } ?: row.label,
                                amount = row.amountText,
                                highlight = row.highlight
                            )
                        },
                        completedPaymentLines = displayPageState.receivedRows.map { row ->
                            CustomerDisplayAmountLine(
                                label = row.label,
                                amount = row.amountText
                            )
                        }
                    )
                )
            }
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            // Every non-cancellation failure is logged with the payment id, whether it came from
            // the checks, the server call or the completion step.
            CoreLogger.e(
                "mPayment",
                "订单页取消在线终端支付失败 paymentId=$paymentId",
                throwable
            )
            // Clearing canceling here keeps the dialog usable for a retry. The shown error prefers
            // the request failure text and falls back to the generic retry message.
            dialogState.value = dialogState.value?.copy(canceling = false)
            CoreProminentNoticeManager.showError(
                throwable.requestFailureTextOrNull()?.resolve(context)
                ?: context.getString(R.string.pos_cancellation_of_payment_failed_please_try_again)
            )
        }
    } finally {
        // This also covers the success paths, but only if dialogState still holds a value; after
        // clearing it is null, and the copy is skipped.
        dialogState.value = dialogState.value?.copy(canceling = false)
    }
}
