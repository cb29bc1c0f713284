/*
 * Carries one payment type's handover totals, keeping the overall amount and count beside the vip
 * amount and count.
 */
package com.selvero.xyxpos.core.data.handover

import java.math.BigDecimal

data class HandoverPaymentRequest(
    val createBy: String,
    val createTime: String,
    val id: Long,
    val handoverId: Long,
    val typeCode: String,
    val amount: BigDecimal,
    val count: Int,
    val vipAmount: BigDecimal,
    val vipCount: Int
)
