/*
 * Holds the promotion target and gift amount resolved for one recharge.
 */
package com.selvero.xyxpos.pos.member

import java.math.BigDecimal

data class MemberRechargeExecutionPlan(
    val promotionTargetId: Long?,
    val giftAmount: BigDecimal,
)
