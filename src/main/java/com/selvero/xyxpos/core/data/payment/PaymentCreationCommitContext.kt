package com.selvero.xyxpos.core.data.payment

/**
 * 支付创建提交时的调用身份。
 */
data class PaymentCreationCommitContext(
    val clientRequestId: String,
    val requestFingerprint: String,
    val source: PaymentRequestSource,
    val channelSnapshot: OrderPaymentChannelSnapshot,
)
