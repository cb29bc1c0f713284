/*
 * Carries everything a QRIS payment dialog shows as one immutable value, from shop, payee and
 * amount to QR content and progress flags.
 */
package com.selvero.xyxpos.pos.bean.order

import androidx.annotation.StringRes
import com.selvero.xyxpos.core.data.payment.PaymentChannelCode
import java.math.BigDecimal

/**
 * A new instance starts in loading, with empty QR content, no countdown and no payment number.
 */
data class OrderQrisPaymentDialogUiState(
    val channelCode: PaymentChannelCode = PaymentChannelCode.QRIS_V1,
    val title: String = "",
    val shopName: String,
    val payName: String,
    val amount: BigDecimal,
    val qrContent: String = "",
    val loading: Boolean = true,
    val canceling: Boolean = false,
    val confirming: Boolean = false,
    val refreshSecondsRemaining: Int? = null,
    val refreshing: Boolean = false,
    val blockingErrorMessage: String? = null,
    val payNo: String? = null,
    @StringRes val titleResId: Int? = null,
)
