/*
 * Immutable state for the self-order QRIS payment screen, built from the payment channel, title,
 * shop name and amount text.
 */
package com.selvero.xyxpos.selforder.bean

import com.selvero.xyxpos.core.data.payment.PaymentChannelCode
import com.selvero.xyxpos.core.ui.text.CoreText

/**
 * Defaults describe a fresh screen: loading, empty QR content, not confirming or canceling, no
 * error.
 */
data class SelfQrisPaymentUiState(
    val channelCode: PaymentChannelCode = PaymentChannelCode.QRIS_V1,
    val title: CoreText,
    val shopName: String,
    val amountText: String,
    val qrContent: String = "",
    val loading: Boolean = true,
    val confirming: Boolean = false,
    val canceling: Boolean = false,
    val errorMessage: String? = null,
)
