/*
 * Holds one order refund audit record; prepare reuses a previous snapshot only while its
 * completedProcessId is null.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

data class OrderRefundAuditSnapshot(
    val shopId: Long,
    val orderId: Long,
    val attemptId: String,
    val payments: List<OrderRefundAuditPayment>,
    val observedPaymentIds: List<Long>,
    val refundAmount: BigDecimal,
    val createdAtMillis: Long,
    val completedProcessId: Long? = null
)
