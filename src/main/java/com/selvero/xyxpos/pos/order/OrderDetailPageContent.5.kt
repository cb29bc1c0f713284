package com.selvero.xyxpos.pos.order

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayPayload
import com.selvero.xyxpos.core.data.payment.OrderPaymentChannelSnapshot
import com.selvero.xyxpos.core.data.payment.PaymentChannelCode
import com.selvero.xyxpos.core.data.payment.QrisPaymentRefreshCoordinator
import com.selvero.xyxpos.core.data.payment.QrisPaymentRefreshResult
import com.selvero.xyxpos.core.data.payment.QrisPendingSessionStore
import com.selvero.xyxpos.core.data.payment.QrisSessionSource
import com.selvero.xyxpos.core.data.payment.RemotePaymentCreatedLocalStateException
import com.selvero.xyxpos.core.data.payment.RemotePaymentResult
import com.selvero.xyxpos.core.data.payment.requiresPaymentResultConfirmation
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderQrisPaymentDialogUiState
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Checks the active QRIS payment for the order, refreshes it, and updates the
// dialog state and customer display. The refreshing flag is cleared at the end
// as long as the same order and remote payment are still shown.
private suspend fun refreshActiveQrisPayment(
    context: Context,
    params: OrderDetailPageParams,
    dialogState: MutableState<OrderQrisPaymentDialogUiState?>,
    channelSnapshotState: MutableState<OrderPaymentChannelSnapshot?>,
    remotePaymentState: MutableState<RemotePaymentResult?>,
    orderIdState: MutableState<Long?>,
    secondaryIdState: MutableState<Long?>,
    amountState: MutableState<BigDecimal>,
    changeAmountState: MutableState<BigDecimal>,
    createdAtState: MutableState<Long?>
) {
    val dialog = dialogState.value ?: return
    if (dialog.channelCode != PaymentChannelCode.QRIS_V1) return
    // Any in-flight load, confirm, cancel or refresh, or a blocking error, skips this run, so two
    // refreshes never overlap for one dialog.
    if (dialog.loading || dialog.confirming || dialog.canceling || dialog.refreshing || dialog.blockingErrorMessage != null) return

    val orderId = orderIdState.value ?: return
    val remote = remotePaymentState.value ?: return
    val shopId = remote.shopId
    // The store is read on the IO dispatcher. No pending session means there is nothing to
    // refresh.
    val session = withContext(Dispatchers.IO) {
        QrisPendingSessionStore.load(shopId = shopId, orderId = orderId)
    } ?: return
    val sessionRemote = session.remotePayment
    val expectedRemoteId = remotePaymentState.value?.id
    // Throws before the refreshing flag is set and outside the try, so a session from another
    // source or a different remote payment aborts the refresh without leaving the dialog stuck in
    // refreshing.
    check(session.source == QrisSessionSource.POS && sessionRemote.id == expectedRemoteId) {
        "QRIS_REFRESH_ACTIVE_SESSION_MISMATCH"
    }
    // The countdown is hidden while refreshing; both exit paths clear the flag again.
    dialogState.value = dialog.copy(refreshSecondsRemaining = null, refreshing = true)
    // Compares against the order id, shop id and remote id read before suspending, so a failure
    // that returns after the user switched order or payment does not touch the new one.
    val isStillCurrent: () -> Boolean = {
        orderIdState.value == orderId && remotePaymentState.value?.let { current ->
            current.shopId == shopId && current.id == sessionRemote.id
        } == true
    }
    fun clearRefreshingIfCurrent() {
        if (!isStillCurrent()) return
        dialogState.value = dialogState.value?.copy(refreshing = false)
    }
    try {
        val result = QrisPaymentRefreshCoordinator.refresh(session)
        when (result) {
            is QrisPaymentRefreshResult.AlreadyPaid -> {
                val paidSession = result.paidSession
                remotePaymentState.value = paidSession.remotePayment
                createdAtState.value = paidSession.createdAtMillis
                completeConfirmedQrisPayment(
                    context = context,
                    params = params,
                    dialogState = dialogState,
                    channelSnapshotState = channelSnapshotState,
                    remotePaymentState = remotePaymentState,
                    orderIdState = orderIdState,
                    secondaryIdState = secondaryIdState,
                    amountState = amountState,
                    changeAmountState = changeAmountState,
                    createdAtState = createdAtState,
                    paidSession = paidSession
                )
            }

            is QrisPaymentRefreshResult.Refreshed -> {
                val activeSession = result.activeSession
                val newRemote = activeSession.remotePayment
                // A missing QR code is shown as an empty string.
                val refreshedContent = newRemote.qrCode.orEmpty()
                remotePaymentState.value = newRemote
                createdAtState.value = activeSession.createdAtMillis
                dialogState.value = dialogState.value?.copy(
                    loading = false,
                    qrContent = refreshedContent,
                    refreshSecondsRemaining = qrisPaymentRefreshSecondsRemaining(
                        createdAtMillis = activeSession.createdAtMillis,
                        nowMillis = System.currentTimeMillis()
                    ),
                    refreshing = false,
                    payNo = newRemote.payNo
                )
                CustomerDisplayManager.showPayment(
                    CustomerDisplayPayload(
                        title = context.getString(R.string.pos_qris_payment),
                        payChannelName = newRemote.payName.orEmpty().ifBlank { dialog.payName },
                        amount = formatCurrency(activeSession.amount),
                        qrContent = refreshedContent,
                        channelCode = PaymentChannelCode.QRIS_V1.value
                    )
                )
            }
        }
    } catch (throwable: Throwable) {
        try {
            // Cancellation is rethrown instead of being logged as a failure; the finally block
            // still runs first.
            if (throwable is CancellationException) throw throwable
            CoreLogger.e(
                tag = "mPayment",
                message = "QRIS 自动核验或换码失败 orderId=$orderId",
                throwable = throwable
            )
            // Reread after the failure so the dialog follows whatever the store now holds, not the
            // session read before the call.
            val persisted = withContext(Dispatchers.IO) {
                QrisPendingSessionStore.load(shopId = shopId, orderId = orderId)
            }
            // Returning here still runs the finally block, which then does nothing because the
            // order is no longer current.
            if (!isStillCurrent()) return
            // Here the outcome of the remote call is unknown, so the dialog is blocked with a
            // message instead of showing a refreshed code. The persisted pay number and code win
            // when present; otherwise the current ones stay.
            if (throwable.requiresPaymentResultConfirmation()) {
                if (persisted != null) {
                    val persistedRemote = persisted.remotePayment
                    remotePaymentState.value = persistedRemote
                    createdAtState.value = persisted.createdAtMillis
                }
                dialogState.value = dialogState.value?.let { current ->
                    current.copy(
                        refreshSecondsRemaining = null,
                        refreshing = false,
                        blockingErrorMessage = context.getString(
                            if (throwable is RemotePaymentCreatedLocalStateException) {
                                com.selvero.xyxpos.core.R.string.core_business_local_save_failed
                            } else {
                                com.selvero.xyxpos.core.R.string.core_business_update_in_progress
                            }
                        ),
                        payNo = persisted?.remotePayment?.payNo ?: current.payNo,
                        qrContent = persisted?.remotePayment?.qrCode ?: current.qrContent
                    )
                }
            } else {
                if (persisted == null) {
                    dialogState.value = dialogState.value?.copy(
                        refreshSecondsRemaining = null,
                        refreshing = false,
                        blockingErrorMessage = context.getString(R.string.pos_payment_details_load_failed)
                    )
                } else {
                    val now = System.currentTimeMillis()
                    val persistedRemote = persisted.remotePayment
                    remotePaymentState.value = persistedRemote
                    // The creation time is reset to now, so the countdown starts again with zero
                    // elapsed rather than expiring at once from the old time.
                    createdAtState.value = now
                    dialogState.value = dialogState.value?.copy(
                        loading = false,
                        refreshing = false,
                        qrContent = persistedRemote.qrCode.orEmpty(),
                        refreshSecondsRemaining = qrisPaymentRefreshSecondsRemaining(
                            createdAtMillis = now,
                            nowMillis = now
                        ),
                        payNo = persistedRemote.payNo
                    )
                }
            }
        } finally {
            clearRefreshingIfCurrent()
        }
        // Skips the trailing clear, since the finally block has already cleared the flag.
        return
    }
    clearRefreshingIfCurrent()
}
