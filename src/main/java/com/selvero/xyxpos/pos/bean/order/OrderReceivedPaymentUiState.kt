package com.selvero.xyxpos.pos.bean.order

import androidx.annotation.StringRes

/*
 * 中文说明
 * 功能：定义 OrderReceivedPaymentUiState 数据模型。
 */
data class OrderReceivedPaymentUiState(
    val paymentId: Long? = null,
    val label: String,
    val amountText: String,
    val actionText: String? = null,
    @StringRes val actionTextResId: Int? = null,
    val canRevoke: Boolean = actionText != null || actionTextResId != null,
    val channelCode: String? = null
)
