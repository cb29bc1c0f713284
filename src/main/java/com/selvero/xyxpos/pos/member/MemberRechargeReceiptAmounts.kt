package com.selvero.xyxpos.pos.member

import java.math.BigDecimal

/**
 * Only the balance may be null; the other three amounts are always set.
 */
internal data class MemberRechargeReceiptAmounts(
    val actualAmount: BigDecimal,
    val giftAmount: BigDecimal,
    val totalReceivedAmount: BigDecimal,
    val currentBalanceAmount: BigDecimal?,
)
