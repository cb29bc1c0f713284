/*
 * Confirms a QRIS payment from the order page by validating the remote payment, choosing a session
 * that is either read from local storage or built from the page's current states, asking the
 * remote repository for the scan status, and then handing that session to
 * completeConfirmedQrisPayment. The same MutableState objects are passed through to the completion
 * and refresh helpers, so they share the page's payment state. An expired QRIS_V1 code is answered
 * with a notice and a fresh code, while any other failure is logged and shown as an error. The
 * dialog's confirming flag is cleared on every exit.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.core.data.payment.OrderPaymentChannelSnapshot
import com.selvero.xyxpos.core.data.payment.PaymentChannelCode
import com.selvero.xyxpos.core.data.payment.PaymentRemoteRepository
import com.selvero.xyxpos.core.data.payment.QrisPendingSession
import com.selvero.xyxpos.core.data.payment.QrisSessionSource
import com.selvero.xyxpos.core.data.payment.RemotePaymentResult
import com.selvero.xyxpos.core.data.payment.ScanPaymentExpiredException
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderQrisPaymentDialogUiState

import java.math.BigDecimal
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun confirmQrisPayment(
    remotePayment: RemotePaymentResult,
    context: Context,
    orderId: Long?,
    channelSnapshot: OrderPaymentChannelSnapshot,
    amountState: MutableState<BigDecimal>,
    changeAmountState: MutableState<BigDecimal>,
    deskIdState: MutableState<Long?>,
    createdAtMillisState: MutableState<Long?>,
    params: OrderDetailPageParams,
    dialogState: MutableState<OrderQrisPaymentDialogUiState?>,
    channelSnapshotState: MutableState<OrderPaymentChannelSnapshot?>,
    remotePaymentState: MutableState<RemotePaymentResult?>,
    orderIdState: MutableState<Long?>,
    state: OrderQrisPaymentDialogUiState,
) {
    try {
        // The trimmed transaction id is sent as invoiceNum below. A null or blank id throws before
        // any storage or network call, and the catch block below handles it.
        val channelCode = remotePayment.transactionId.orEmpty()
            .trim()
            .takeIf { it.isNotBlank() }
            ?: throw IllegalStateException(
                context.getString(R.string.pos_the_payment_information_is_incomplete_please_initiate_payment_again),
            )
        // Built up front; used whenever no matching locally stored session can be read.
        val pendingSession = QrisPendingSession(
            shopId = remotePayment.shopId,
            orderId = orderId!!,
            methodId = channelSnapshot.paymentMethodId,
            amount = amountState.value,
            changeAmount = changeAmountState.value,
            deskId = deskIdState.value,
            source = QrisSessionSource.POS,
            channelSnapshot = channelSnapshot,
            remotePayment = remotePayment,
            createdAtMillis = createdAtMillisState.value
                ?: System.currentTimeMillis(),
        )
        // Reading the stored session runs on the IO dispatcher. A read failure is logged and
        // treated as no session, so confirmation still proceeds with pendingSession.
        val cachedSession = runCatching {
            withContext(Dispatchers.IO) {
                loadStatusCheckSession(
                    remotePayment = remotePayment,
                    orderId = orderId,
                )
            }
        }.onFailure { error ->
            if (error is CancellationException) {
                throw error
            }
            CoreLogger.e(
                "mPayment",
                "在线支付查单前本地会话读取失败 orderId=$orderId paymentId=${remotePayment.id}",
                error,
            )
        }.getOrNull()
        // A stored session is used only if it matches on POS source, shop, order and remote
        // payment id. For example, a stored session for payment id 7 while confirming payment id 8
        // falls back to pendingSession.
        val localSession = cachedSession
            ?.takeIf { session ->
                session.source == QrisSessionSource.POS && session.shopId == remotePayment.shopId
            }
            ?.takeIf { session ->
                orderId == session.orderId && session.remotePayment.id == remotePayment.id
            }
            ?: pendingSession
        // A null payment id fails in requireNotNull. Any exception from this check skips the
        // completion step.
        PaymentRemoteRepository.checkScanPaymentStatus(
            paymentId = requireNotNull(remotePayment.id),
            invoiceNum = channelCode,
            channelCode = localSession.channelSnapshot.transactionChannelCode.orEmpty(),
        )
        completeConfirmedQrisPayment(
            context = context,
            params = params,
            qrisDialogState = dialogState,
            channelSnapshotState = channelSnapshotState,
            remoteResultState = remotePaymentState,
            pendingOrderIdState = orderIdState,
            deskIdState = deskIdState,
            paidAmountState = amountState,
            changeAmountState = changeAmountState,
            createdAtState = createdAtMillisState,
            session = localSession,
        )
    } catch (error: Throwable) {
        // Cancellation must propagate, so it bypasses both the refresh path and the error notice.
        if (error is CancellationException) {
            throw error
        }
        // The automatic refresh applies only when the dialog state's channel is QRIS_V1. Expiry on
        // other channels goes to the generic error path.
        if (
            error is ScanPaymentExpiredException &&
            state.channelCode == PaymentChannelCode.QRIS_V1
        ) {
            dialogState.value?.let { current ->
                dialogState.value = current.copy(
                    confirming = false,
                )
            }
            CoreProminentNoticeManager.showInfo(
                context.getString(com.selvero.xyxpos.core.R.string.core_common_payment_code_expired_getting_a_new_one),
            )
            // Requests a new code through the same shared states, so the dialog then shows the
            // refreshed payment.
            refreshActiveQrisPayment(
                context = context,
                dialogState = dialogState,
                orderIdState = orderIdState,
                remotePaymentState = remotePaymentState,
                createdAtState = createdAtMillisState,
                params = params,
                channelSnapshotState = channelSnapshotState,
                deskIdState = deskIdState,
                amountState = amountState,
                changeAmountState = changeAmountState,
            )
            // Returning skips the failure log and error notice, but the finally block still runs.
            return
        }
        CoreLogger.e(
            "mPayment",
            "订单页确认在线终端支付失败 orderId=$orderId",
            error,
        )
        dialogState.value?.let { current ->
            dialogState.value = current.copy(confirming = false)
        }
        // Shows a request-specific failure text when one can be resolved, and otherwise the
        // generic retry message.
        CoreProminentNoticeManager.showError(
            error.requestFailureTextOrNull()?.resolve(context)
                ?: context.getString(
                    com.selvero.xyxpos.core.R.string.core_common_payment_confirmation_failed_try_again,
                ),
        )
    } finally {
        // This runs after success, failure and cancellation alike. It resets confirming only while
        // the dialog state is still non-null, so the flag cannot stay stuck on.
        dialogState.value?.let { current ->
            dialogState.value = current.copy(confirming = false)
        }
    }
}
