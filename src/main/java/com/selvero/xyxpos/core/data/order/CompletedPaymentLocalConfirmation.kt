package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation

/**
 * 支付 API 第一次确认成功后，Android 本机记录的冻结支付事实。
 */
data class CompletedPaymentLocalConfirmation(
    val shopId: Long,
    val orderId: Long,
    val paymentId: Long,
    val canonicalAmount: String,
    val currencyScale: Int,
    val currencyCalculation: ShopCurrencyCalculation,
    val amountMinorUnit: Long,
    val payTime: String,
    val source: PaymentRequestSource,
    val actor: String
)
