/*
 * Carries one payment type's scan and kiosk totals and counts, linked to a handover.
 */
package com.selvero.xyxpos.core.data.handover

import java.math.BigDecimal

data class HandoverOtherPaymentRequest(
    val createBy: String,
    val createTime: String,
    val id: Long,
    val handoverId: Long,
    val typeCode: String,
    val scanAmount: BigDecimal,
    val scanCount: Int,
    val kioskAmount: BigDecimal,
    val kioskCount: Int
)
