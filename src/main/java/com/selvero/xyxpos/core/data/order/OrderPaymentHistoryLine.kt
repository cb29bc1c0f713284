/*
 * One row of an order's payment history, where signedAmount is positive on a collection row and
 * negative on a refund row, which refunded marks.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

data class OrderPaymentHistoryLine(
    val paymentId: Long?,
    val targetPaymentId: Long?,
    val memberId: Long? = null,
    val paymentType: String,
    val paymentTypeName: String,
    val signedAmount: BigDecimal,
    val refunded: Boolean,
    val occurredAt: String,
    val operatorName: String,
    val source: String,
    val reason: String,
    /** 订单级确认清零后的收款未找零金额。 */
    val confirmedChangeAmount: BigDecimal = BigDecimal.ZERO,
    val confirmedChangeTime: String? = null,
)
