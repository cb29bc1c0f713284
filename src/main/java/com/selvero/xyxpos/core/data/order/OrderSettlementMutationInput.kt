package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

/** 确定性结账能力与用户已录入数据；不携带 payable total。 */
data class OrderSettlementMutationInput(
    val discount: OrderSettlementDiscount,
    val dinerCount: Int,
    val receivedPayments: List<OrderSettlementPaymentLine>,
    val selectedEraseConfigId: Long?,
    val manualAdditionalFeeAmounts: Map<Long, BigDecimal>,
)
