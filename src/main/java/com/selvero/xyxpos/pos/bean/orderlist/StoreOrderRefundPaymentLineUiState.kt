/*
 * Describes one refund payment row; channelCode has no default, so callers must pass it.
 */
package com.selvero.xyxpos.pos.bean.orderlist

data class StoreOrderRefundPaymentLineUiState(
    val paymentMethodText: String,
    val amountText: String,
    val paymentMethodResId: Int? = null,
    val channelCode: String?
)
