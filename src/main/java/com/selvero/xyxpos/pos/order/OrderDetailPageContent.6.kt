package com.selvero.xyxpos.pos.order

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayPayload
import com.selvero.xyxpos.core.data.payment.OrderPaymentChannelSnapshot
import com.selvero.xyxpos.core.data.payment.OrderPaymentRequestAmountMode
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionHandle
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.PaymentChannelCode
import com.selvero.xyxpos.core.data.payment.PaymentRemoteRepository
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.payment.QrisPendingSession
import com.selvero.xyxpos.core.data.payment.QrisPendingSessionStore
import com.selvero.xyxpos.core.data.payment.QrisSessionSource
import com.selvero.xyxpos.core.data.payment.RemotePaymentCreatedLocalStateException
import com.selvero.xyxpos.core.data.payment.RemotePaymentResult
import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderQrisPaymentDialogUiState

import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun requestQrisPayment(
    context: Context,
    payChannelById: Map<Long, PayChannelEntity>,
    selectedEraseConfigId: MutableState<Long?>,
    qrisPendingPaymentSnapshot: MutableState<OrderPaymentChannelSnapshot?>,
    qrisPendingOrderId: MutableState<Long?>,
    qrisPendingOrderDeskId: MutableState<Long?>,
    qrisPendingPayAmount: MutableState<BigDecimal?>,
    qrisPendingChangeAmount: MutableState<BigDecimal>,
    qrisPendingRemotePayment: MutableState<RemotePaymentResult?>,
    qrisPaymentCreatedAtMs: MutableState<Long?>,
    qrisPaymentNo: MutableState<String?>,
    qrisDialogState: MutableState<OrderQrisPaymentDialogUiState?>,
    paymentChannel: ShopPayChannelEntity,
    paymentMethod: PayChannelEntity?,
    orderId: Long,
    orderDeskId: Long?,
    payAmount: BigDecimal,
    changeAmount: BigDecimal,
    onSessionReady: (OrderPaymentSessionHandle) -> Unit
) {
    // Only QRIS_V1 and CDCP_V1 pass; a null or other code throws before any lookup or state
    // change.
    val paymentChannelCode = when (PaymentChannelCode.fromValue(paymentMethod?.code)) {
        PaymentChannelCode.QRIS_V1 -> PaymentChannelCode.QRIS_V1
        PaymentChannelCode.CDCP_V1 -> PaymentChannelCode.CDCP_V1
        else -> error(context.getString(CoreR.string.core_ui_payment_method_not_configured))
    }
    val isCdcpPayment = paymentChannelCode == PaymentChannelCode.CDCP_V1
    val existingPendingSession = withContext(Dispatchers.IO) {
        QrisPendingSessionStore.load(orderId)
    }
    // Only one pending online payment per order is allowed; the check runs before the order is
    // marked as processing, so a rejected request changes no state.
    if (existingPendingSession != null) {
        error(context.getString(CoreR.string.core_common_this_order_has_an_unfinished_online_payment_resume_it_first))
    }

    val pendingSnapshot = OrderPaymentChannelSnapshot.capture(
        paymentChannel = paymentChannel,
        payChannel = paymentMethod
    )
    val paymentSession = withContext(Dispatchers.IO) {
        OrderUtil.markPaymentProcessing(
            orderId = orderId,
            payAmount = payAmount,
            amountMode = OrderPaymentRequestAmountMode.WITHIN_REMAINING,
            eraseConfigId = selectedEraseConfigId.value
        )
    }
    // The handle is passed out before the remote call, so the caller holds it even if payment
    // creation or the save fails.
    onSessionReady(paymentSession)
    val requestMethodLabel = resolvePaymentMethodLabel(
        paymentChannel = paymentChannel,
        payChannelById = payChannelById
    ).ifBlank {
        // A blank configured label falls back to the generic name for the channel type.
        context.getString(if (isCdcpPayment) CoreR.string.core_common_cdcp_payment else R.string.pos_qris_payment)
    }
    val remotePayment = PaymentRemoteRepository.createCommonPayment(
        orderId = orderId,
        payAmount = payAmount,
        paymentChannel = paymentChannel,
        payChannel = paymentMethod,
        source = PaymentRequestSource.POS,
        status = PayStatus.UNPAID
    )
    // CDCP completes on the payment terminal, so it needs no QR code; QRIS cannot be shown without
    // one.
    val requiredPaymentData = when (paymentChannelCode) {
        PaymentChannelCode.QRIS_V1 ->
            remotePayment.id != null &&
                !remotePayment.transactionId.isNullOrBlank() &&
                !remotePayment.qrCode.isNullOrBlank()

        PaymentChannelCode.CDCP_V1 ->
            remotePayment.id != null &&
                !remotePayment.transactionId.isNullOrBlank()

        else -> false
    }
    if (!requiredPaymentData) {
        // The remote payment already exists at this point, so the exception carries its id for the
        // caller to reconcile instead of treating it as never created.
        throw RemotePaymentCreatedLocalStateException(
            orderId = orderId,
            paymentId = remotePayment.id,
            cause = IllegalStateException(context.getString(R.string.pos_the_payment_information_is_incomplete_please_initiate_payment_again))
        )
    }
    // The same timestamp is saved with the session and used as the countdown start, so the first
    // countdown is computed with no elapsed time.
    val requestCreatedAtMillis = System.currentTimeMillis()
    try {
        withContext(Dispatchers.IO) {
            QrisPendingSessionStore.save(
                QrisPendingSession(
                    shopId = remotePayment.shopId,
                    orderId = orderId,
                    paymentChannelId = paymentChannel.id,
                    payAmount = payAmount,
                    changeAmount = changeAmount,
                    orderDeskId = orderDeskId,
                    source = QrisSessionSource.POS,
                    pendingPaymentSnapshot = pendingSnapshot,
                    remotePayment = remotePayment,
                    requestCreatedAtMs = requestCreatedAtMillis
                )
            )
        }
    } catch (cause: Throwable) {
        // Coroutine cancellation is rethrown as is, so a cancelled save is not reported as a
        // local-state failure after the remote payment was created.
        if (cause is CancellationException) throw cause
        throw RemotePaymentCreatedLocalStateException(
            orderId = orderId,
            paymentId = remotePayment.id,
            cause = cause
        )
    }
    // Screen state is set only after the pending session is saved, so the dialog never shows a
    // payment that is missing from the store.
    qrisPendingPaymentSnapshot.value = pendingSnapshot
    qrisPendingOrderId.value = orderId
    qrisPendingOrderDeskId.value = orderDeskId
    qrisPendingPayAmount.value = payAmount
    qrisPendingChangeAmount.value = changeAmount
    qrisPendingRemotePayment.value = remotePayment
    qrisPaymentCreatedAtMs.value = requestCreatedAtMillis
    qrisDialogState.value = OrderQrisPaymentDialogUiState(
        channelCode = paymentChannelCode,
        title = requestMethodLabel,
        businessNo = qrisPaymentNo.value,
        paymentMethodLabel = requestMethodLabel,
        payAmount = payAmount,
        qrContent = if (isCdcpPayment) "" else remotePayment.qrCode.orEmpty(),
        isSubmitting = false,
        refreshCountdownSeconds = if (isCdcpPayment) null else qrisPaymentRefreshSecondsRemaining(
            requestTime = requestCreatedAtMillis,
            nowMillis = requestCreatedAtMillis
        ),
        payNo = remotePayment.payNo
    )
    // CDCP sends an empty QR and a terminal hint to the customer display instead of a code.
    CustomerDisplayManager.showPayment(
        CustomerDisplayPayload(
            title = context.getString(
                if (isCdcpPayment) CoreR.string.core_common_terminal_payment else R.string.pos_qris_payment
            ),
            amount = formatCurrency(payAmount),
            qrContent = if (isCdcpPayment) "" else remotePayment.qrCode.orEmpty(),
            subtitle = if (isCdcpPayment) context.getString(CoreR.string.core_common_complete_payment_on_the_payment_terminal) else "",
            channelCode = paymentChannelCode.value,
            paymentMethodLabel = requestMethodLabel
        )
    )
}
