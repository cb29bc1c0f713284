/*
 * One payment's refund line: id, name, amount, refund method and nullable channel code.
 */
package com.selvero.xyxpos.pos.bean.order

import java.math.BigDecimal

data class OrderApprovalRefundPaymentUiState(
    val paymentId: Long,
    val paymentName: String,
    val amount: BigDecimal,
    val method: OrderRefundMethod,
    val channelCode: String?
)
