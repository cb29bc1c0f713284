/*
 * Carries one received payment line for settlement; only the label and amount have no default.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

data class OrderSettlementPaymentLine(
    val paymentId: Long? = null,
    val label: String,
    val amount: BigDecimal,
    val actionText: String? = null,
    val channelCode: String? = null,
)
