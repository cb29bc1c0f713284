/*
 * Holds one payment's paid and refunded amounts and whether it was cash.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

data class OrderRefundAuditPayment(
    val paymentId: Long,
    val paidAmount: BigDecimal,
    val refundAmount: BigDecimal,
    val isCash: Boolean,
)
