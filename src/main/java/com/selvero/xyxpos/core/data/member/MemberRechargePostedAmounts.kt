package com.selvero.xyxpos.core.data.member

import java.math.BigDecimal

/**
 * 单笔充值落账金额：充值金额与赠送金额。
 */
data class MemberRechargePostedAmounts(
    val recharge: BigDecimal,
    val gift: BigDecimal,
)
