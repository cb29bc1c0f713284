/*
 * Carries one payment type's handover totals: sale and refund amounts with their counts, plus a
 * change amount that defaults to zero.
 */
package com.selvero.xyxpos.core.data.handover

import java.math.BigDecimal

data class HandoverPaymentDetailRequest(
    val createBy: String,
    val createTime: String,
    val id: Long,
    val handoverId: Long,
    val typeCode: String,
    val amount: BigDecimal,
    val count: Int,
    val refundAmount: BigDecimal,
    val refundCount: Int,
    val changeAmount: BigDecimal = BigDecimal.ZERO
)
