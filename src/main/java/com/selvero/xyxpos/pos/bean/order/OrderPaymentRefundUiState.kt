/*
 * Holds one payment's display name, amount text, channel code and chosen refund method.
 */
package com.selvero.xyxpos.pos.bean.order

data class OrderPaymentRefundUiState(
    val paymentName: String,
    val amountText: String,
    val channelCode: String?,
    val selectedMethod: OrderRefundMethod
)
