/*
 * Resumes an in-progress QRIS payment by handing the page parameters and all QRIS payment state
 * holders to refreshActiveQrisPayment. It adds no logic of its own.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.core.data.payment.OrderPaymentChannelSnapshot
import com.selvero.xyxpos.core.data.payment.RemotePaymentResult
import com.selvero.xyxpos.pos.bean.order.OrderQrisPaymentDialogUiState

import java.math.BigDecimal

/**
 * 刷新当前进行中的 QRIS 支付状态。
 */
suspend fun resumeActiveQrisPayment(
    context: Context,
    qrisPaymentDialogState: MutableState<OrderQrisPaymentDialogUiState?>,
    qrisPaymentOrderId: MutableState<Long?>,
    qrisRemotePayment: MutableState<RemotePaymentResult?>,
    qrisPaymentCreatedAtMillis: MutableState<Long?>,
    params: OrderDetailPageParams,
    qrisPaymentChannelSnapshot: MutableState<OrderPaymentChannelSnapshot?>,
    qrisPaymentDeskId: MutableState<Long?>,
    qrisPaymentAmount: MutableState<BigDecimal>,
    qrisPaymentChangeAmount: MutableState<BigDecimal>
) {
    // The order here differs from this function's parameters. Order id, desk id and created-at
    // share MutableState<Long?>, and both amounts share MutableState<BigDecimal>, so a swap
    // between them would still compile.
    refreshActiveQrisPayment(
        context,
        params,
        qrisPaymentDialogState,
        qrisPaymentChannelSnapshot,
        qrisRemotePayment,
        qrisPaymentOrderId,
        qrisPaymentDeskId,
        qrisPaymentAmount,
        qrisPaymentChangeAmount,
        qrisPaymentCreatedAtMillis
    )
}
