/*
 * Pairs an order id and refund amount with per-payment refund entries, empty by default.
 */
package com.selvero.xyxpos.pos.bean.order

import java.math.BigDecimal

data class OrderApprovalOfflineRefundUiState(
    val orderId: Long,
    val amount: BigDecimal,
    val payments: List<OrderApprovalRefundPaymentUiState> = emptyList()
)
