/*
 * Describes one payment method offered for a member recharge.
 */
package com.selvero.xyxpos.pos.bean.member

import com.selvero.xyxpos.pos.bean.order.OrderPaymentMethodType

/**
 * labelResId is optional and null by default; label is always required.
 */
data class MemberRechargePaymentMethodUiState(
    val id: Long,
    val label: String,
    val code: String,
    val paymentMethodType: OrderPaymentMethodType,
    val iconUrl: String,
    val labelResId: Int? = null,
)
