/*
 * Pairs a remote payment result with its channel snapshot and channel code, plus a numeric method
 * id, as one immutable value.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.data.payment.OrderPaymentChannelSnapshot
import com.selvero.xyxpos.core.data.payment.PaymentChannelCode
import com.selvero.xyxpos.core.data.payment.RemotePaymentResult

data class SelfQrisPaymentSession(
    val methodId: Long,
    val remotePayment: RemotePaymentResult,
    val channelSnapshot: OrderPaymentChannelSnapshot,
    val channelCode: PaymentChannelCode
)
