package com.selvero.xyxpos.pos.order

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.payment.OrderPaymentChannelSnapshot
import com.selvero.xyxpos.core.data.payment.RemotePaymentResult
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderPageUiState
import com.selvero.xyxpos.pos.bean.order.OrderQrisPaymentDialogUiState
import com.selvero.xyxpos.pos.bean.order.OrderReceivedPaymentUiState
import com.selvero.xyxpos.pos.bean.order.OrderRefundMethod
import com.selvero.xyxpos.pos.bean.startorder.StartOrderOpenDeskInfoUiState
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope

/**
 * Actions of the order detail page's online-payment and refund dialogs. Each one checks the dialog
 * state, marks it busy, and launches the matching suspend flow on [CoroutineScope]; the flows reset
 * the busy flags themselves.
 */

/** True while the QRIS dialog is loading or already running another request. */
private fun OrderQrisPaymentDialogUiState.isBusy(): Boolean =
    loading || confirming || canceling || refreshing

/**
 * Cancels the pending online payment shown in the dialog. Ignored while the dialog is busy.
 */
internal fun cancelQrisPayment(
    context: Context,
    scope: CoroutineScope,
    dialogState: MutableState<OrderQrisPaymentDialogUiState?>,
    orderIdState: MutableState<Long?>,
    snapshotState: MutableState<OrderPaymentChannelSnapshot?>,
    remotePaymentState: MutableState<RemotePaymentResult?>,
    deskIdState: MutableState<Long?>,
    amountState: MutableState<BigDecimal>,
    changeAmountState: MutableState<BigDecimal>,
    createdAtState: MutableState<Long?>,
    params: OrderDetailPageParams,
    displayPageState: OrderPageUiState,
    displayOpenDeskInfo: StartOrderOpenDeskInfoUiState,
) {
    val current = dialogState.value ?: return
    if (current.isBusy()) return
    dialogState.value = current.copy(canceling = true)
    scope.launchIsolated {
        cancelOrderQrisPayment(
            context = context,
            paymentId = remotePaymentState.value?.id,
            state = current,
            orderId = orderIdState.value,
            remotePaymentState = remotePaymentState,
            snapshotState = snapshotState,
            amountState = amountState,
            changeAmountState = changeAmountState,
            deskIdState = deskIdState,
            createdAtState = createdAtState,
            params = params,
            dialogState = dialogState,
            orderIdState = orderIdState,
            displayPageState = displayPageState,
            displayOpenDeskInfo = displayOpenDeskInfo
        )
    }
}

/**
 * Asks the server whether the shown online payment has been paid and completes it when it has.
 * Ignored while the dialog is busy; incomplete payment data shows an error instead.
 */
internal fun checkQrisPaymentStatus(
    context: Context,
    scope: CoroutineScope,
    dialogState: MutableState<OrderQrisPaymentDialogUiState?>,
    remotePaymentState: MutableState<RemotePaymentResult?>,
    snapshotState: MutableState<OrderPaymentChannelSnapshot?>,
    orderIdState: MutableState<Long?>,
    deskIdState: MutableState<Long?>,
    amountState: MutableState<BigDecimal>,
    changeAmountState: MutableState<BigDecimal>,
    createdAtState: MutableState<Long?>,
    params: OrderDetailPageParams,
) {
    val current = dialogState.value ?: return
    if (current.isBusy()) return
    val remotePayment = remotePaymentState.value
    val channelSnapshot = snapshotState.value
    if (remotePayment == null || channelSnapshot == null) {
        CoreProminentNoticeManager.showError(
            context.getString(R.string.pos_the_payment_information_is_incomplete_please_initiate_payment_again)
        )
        return
    }
    dialogState.value = current.copy(confirming = true)
    scope.launchIsolated {
        confirmQrisPayment(
            remotePayment = remotePayment,
            context = context,
            orderId = orderIdState.value,
            channelSnapshot = channelSnapshot,
            amountState = amountState,
            changeAmountState = changeAmountState,
            deskIdState = deskIdState,
            createdAtMillisState = createdAtState,
            params = params,
            dialogState = dialogState,
            channelSnapshotState = snapshotState,
            remotePaymentState = remotePaymentState,
            orderIdState = orderIdState,
            state = current
        )
    }
}

/**
 * Closes the online payment dialog. The pending payment itself stays stored and is offered again
 * when the settlement is reopened, so the cashier is told the payment is still in progress.
 * Ignored while the dialog is busy.
 */
internal fun dismissQrisPaymentDialog(
    context: Context,
    dialogState: MutableState<OrderQrisPaymentDialogUiState?>,
    snapshotState: MutableState<OrderPaymentChannelSnapshot?>,
    remotePaymentState: MutableState<RemotePaymentResult?>,
    orderIdState: MutableState<Long?>,
    deskIdState: MutableState<Long?>,
    amountState: MutableState<BigDecimal>,
    changeAmountState: MutableState<BigDecimal>,
    createdAtState: MutableState<Long?>,
) {
    val current = dialogState.value ?: return
    if (current.isBusy()) return
    val paymentPending = remotePaymentState.value != null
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
    if (paymentPending) {
        CoreProminentNoticeManager.showInfo(context.getString(CoreR.string.core_paying))
    }
}

/**
 * Revokes a received payment. A refund method that needs manual confirmation only records the
 * method and remark, which opens the refund confirmation; any other method refunds right away.
 */
internal fun revokeReceivedPayment(
    payment: OrderReceivedPaymentUiState,
    params: OrderDetailPageParams,
    scope: CoroutineScope,
    refundSubmitting: MutableState<Boolean>,
    pendingRefundMethod: MutableState<OrderRefundMethod?>,
    pendingRefundRemark: MutableState<String>,
    revokeDialogVisible: MutableState<Boolean>,
    token: ShopDataScopeToken,
    context: Context,
    selectedReceivedPayment: MutableState<OrderReceivedPaymentUiState?>,
    refundMethod: OrderRefundMethod,
    remark: String,
) {
    if (refundSubmitting.value) return
    val orderId = params.pageState.orderId
    val paymentId = payment.paymentId
    if (orderId == null || paymentId == null) {
        CoreProminentNoticeManager.showError(context.getString(R.string.pos_refund_failed_please_try_again))
        return
    }
    if (refundMethod.manualConfirm) {
        pendingRefundMethod.value = refundMethod
        pendingRefundRemark.value = remark
        revokeDialogVisible.value = false
        return
    }
    refundSubmitting.value = true
    scope.launchIsolated {
        refundPayment(
            token = token,
            refundOrderId = orderId,
            paymentId = paymentId,
            currentRefundPayment = payment,
            params = params,
            context = context,
            reason = remark,
            refundDialogVisibleDelegate = revokeDialogVisible,
            selectedRefundPaymentDelegate = selectedReceivedPayment,
            refundSubmittingDelegate = refundSubmitting
        )
    }
}

/**
 * Submits a refund whose method needed manual confirmation, with the remark recorded when the
 * method was chosen.
 */
internal fun confirmPaymentRefund(
    params: OrderDetailPageParams,
    scope: CoroutineScope,
    refundSubmitting: MutableState<Boolean>,
    selectedReceivedPayment: MutableState<OrderReceivedPaymentUiState?>,
    pendingRefundRemark: MutableState<String>,
    token: ShopDataScopeToken,
    payment: OrderReceivedPaymentUiState,
    context: Context,
    pendingRefundMethod: MutableState<OrderRefundMethod?>,
) {
    if (refundSubmitting.value) return
    val orderId = params.pageState.orderId
    val paymentId = payment.paymentId
    if (orderId == null || paymentId == null) {
        CoreProminentNoticeManager.showError(context.getString(R.string.pos_refund_failed_please_try_again))
        return
    }
    refundSubmitting.value = true
    scope.launchIsolated {
        refundConfirmSubmit(
            token = token,
            refundConfirmOrderId = orderId,
            paymentId = paymentId,
            currentRefundConfirmPayment = payment,
            params = params,
            context = context,
            reason = pendingRefundRemark.value,
            refundConfirmMethod = pendingRefundMethod,
            refundConfirmReason = pendingRefundRemark,
            selectedRefundPayment = selectedReceivedPayment,
            refundSubmitting = refundSubmitting
        )
    }
}
