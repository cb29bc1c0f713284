package com.selvero.xyxpos.pos.order

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.payment.OrderPaymentChannelSnapshot
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionHandle
import com.selvero.xyxpos.core.data.payment.PaymentChannelCode
import com.selvero.xyxpos.core.data.payment.RemotePaymentResult
import com.selvero.xyxpos.core.data.payment.requiresPaymentResultConfirmation
import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.pos.R as PosR
import com.selvero.xyxpos.pos.bean.order.OrderQrisPaymentDialogUiState
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Starts an online payment for QRIS_V1 or CDCP_V1 only. Any other channel code shows an error and
 * returns before any dialog or payment state is changed.
 */
private fun launchQrisPayment(
    payChannelMap: Map<Long, PayChannelEntity>,
    context: Context,
    scope: CoroutineScope,
    qrisPaymentChannelSnapshot: MutableState<OrderPaymentChannelSnapshot?>,
    qrisPaymentOrderId: MutableState<Long?>,
    qrisPaymentDeskId: MutableState<Long?>,
    qrisPaymentAmount: MutableState<BigDecimal?>,
    qrisPaymentChangeAmount: MutableState<BigDecimal?>,
    qrisRemotePayment: MutableState<RemotePaymentResult?>,
    qrisPaymentCreatedAtMillis: MutableState<Long?>,
    qrisShopName: MutableState<String>,
    qrisPaymentDialogState: MutableState<OrderQrisPaymentDialogUiState?>,
    params: OrderDetailPageParams,
    paymentRequesting: MutableState<Boolean>,
    selectedEraseConfigId: MutableState<Long?>,
    paymentMethod: ShopPayChannelEntity,
    orderId: Long,
    orderDeskId: Long?,
    payAmount: BigDecimal?,
    changeAmount: BigDecimal?
) {
    // This is null when the method has no channelId or the id is not in payChannelMap.
    val paymentChannel = paymentMethod.channelId?.let(payChannelMap::get)
    val paymentChannelCode = PaymentChannelCode.fromValue(paymentChannel?.code)
    val resolvedPaymentChannelCode = when (paymentChannelCode) {
        PaymentChannelCode.QRIS_V1 -> PaymentChannelCode.QRIS_V1
        PaymentChannelCode.CDCP_V1 -> PaymentChannelCode.CDCP_V1
        else -> {
            CoreProminentNoticeManager.showError(
                context.getString(CoreR.string.core_ui_payment_method_not_configured)
            )
            return
        }
    }
    // If the configured label is blank, a generic title for the resolved channel is used instead.
    val remotePaymentTitle = resolvePaymentMethodLabel(
        paymentMethod = paymentMethod,
        payChannelMap = payChannelMap
    ).ifBlank {
        if (resolvedPaymentChannelCode == PaymentChannelCode.CDCP_V1) {
            context.getString(CoreR.string.core_common_cdcp_payment)
        } else {
            context.getString(PosR.string.pos_qris_payment)
        }
    }
    // Clear the snapshot, remote result and creation time from any earlier attempt so the new
    // dialog never shows old payment data. The request fills them in later.
    setQrisPaymentChannelSnapshot(qrisPaymentChannelSnapshot, null)
    setQrisPaymentOrderId(qrisPaymentOrderId, orderId)
    setQrisPaymentDeskId(qrisPaymentDeskId, orderDeskId)
    setQrisPaymentAmount(qrisPaymentAmount, payAmount)
    setQrisPaymentChangeAmount(qrisPaymentChangeAmount, changeAmount)
    setQrisRemotePayment(qrisRemotePayment, null)
    setQrisPaymentCreatedAtMillis(qrisPaymentCreatedAtMillis, null)
    // The dialog opens in its loading state with an empty request id before any network call.
    setQrisPaymentDialogState(
        qrisPaymentDialogState,
        OrderQrisPaymentDialogUiState(
            paymentChannelCode = resolvedPaymentChannelCode,
            paymentChannelTitle = remotePaymentTitle,
            ledgerShopName = getQrisShopName(qrisShopName),
            paymentMethodName = remotePaymentTitle,
            amount = payAmount,
            paymentRequestId = "",
            isLoading = true
        )
    )
    scope.launchIsolated {
        setPaymentRequesting(paymentRequesting, true)
        // This is filled through onSessionCreated, so a session created before the failure can
        // still be released below.
        var createdSession: OrderPaymentSessionHandle? = null
        try {
            requestQrisPayment(
                context = context,
                payChannelMap = payChannelMap,
                selectedEraseConfigId = selectedEraseConfigId,
                qrisPaymentChannelSnapshot = qrisPaymentChannelSnapshot,
                qrisPaymentOrderId = qrisPaymentOrderId,
                qrisPaymentDeskId = qrisPaymentDeskId,
                qrisPaymentAmount = qrisPaymentAmount,
                qrisPaymentChangeAmount = qrisPaymentChangeAmount,
                qrisRemotePayment = qrisRemotePayment,
                qrisPaymentCreatedAtMillis = qrisPaymentCreatedAtMillis,
                qrisShopName = qrisShopName,
                qrisPaymentDialogState = qrisPaymentDialogState,
                paymentMethod = paymentMethod,
                paymentChannel = paymentChannel,
                orderId = orderId,
                orderDeskId = orderDeskId,
                payAmount = payAmount,
                changeAmount = changeAmount,
                onSessionCreated = { createdSession = it }
            )
        } catch (e: CancellationException) {
            // Rethrow cancellation so it is never treated as a payment failure.
            throw e
        } catch (e: Throwable) {
            // When the outcome is unknown the payment may exist remotely and has to be confirmed later.
            val resultUnknown = requiresPaymentResultConfirmation(e)
            // Only a failure with a known outcome releases the session and sends the order back to
            // settlement. An unknown result keeps it, since the payment may still complete
            // remotely.
            if (!resultUnknown) {
                // Release the created session even if the surrounding coroutine is being cancelled.
                val cleanupResult = try {
                    // NonCancellable lets the release finish even while this coroutine is being
                    // cancelled.
                    withContext(NonCancellable + Dispatchers.IO) {
                        createdSession?.release()
                    }
                    Result.success(Unit)
                } catch (cleanupError: Throwable) {
                    if (cleanupError is CancellationException) throw cleanupError
                    Result.failure(cleanupError)
                }
                // A failed release is only logged. The original payment error still drives the
                // notice below.
                cleanupResult.exceptionOrNull()?.let { cleanupError ->
                    CoreLogger.e(
                        "mPayment",
                        "\u8ba2\u5355\u9875\u5728\u7ebf\u652f\u4ed8\u5931\u8d25\u540e\u91ca\u653e\u77ed\u4f1a\u8bdd\u5931\u8d25 orderId=$orderId",
                        cleanupError
                    )
                }
                params.onPaymentReturnedToSettlement?.invoke(orderId)
            }
            // Dialog state is cleared in both the known and unknown cases.
            clearQrisPaymentState(
                qrisPaymentDialogState,
                qrisPaymentChannelSnapshot,
                qrisRemotePayment,
                qrisPaymentOrderId,
                qrisPaymentDeskId,
                qrisPaymentAmount,
                qrisPaymentChangeAmount,
                qrisPaymentCreatedAtMillis
            )
            CoreLogger.e(
                "mPayment",
                "\u8ba2\u5355\u9875\u521b\u5efa\u5728\u7ebf\u7ec8\u7aef\u652f\u4ed8\u672a\u5b8c\u6210 orderId=$orderId resultUnknown=$resultUnknown",
                e
            )
            // An unknown outcome shows an informational "paying" notice instead of an error.
            if (resultUnknown) {
                CoreProminentNoticeManager.showInfo(context.getString(CoreR.string.core_paying))
            } else {
                CoreProminentNoticeManager.showError(
                    resolvePaymentFailureMessage(context, e, PosR.string.pos_payment_failed_try_again)
                )
            }
        } finally {
            // The requesting flag is reset on every exit, including success and cancellation.
            setPaymentRequesting(paymentRequesting, false)
        }
    }
}
