package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

/** 订单支付聚合。 */
data class OrderPaymentSummary(
    val status: OrderAggregatePaymentStatus,
    val netPaidAmount: BigDecimal,
    /** 支付方式名称，可为空。 */
    val payTypes: String?,
)
