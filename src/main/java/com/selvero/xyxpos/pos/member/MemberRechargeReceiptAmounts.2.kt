package com.selvero.xyxpos.pos.member

import com.selvero.xyxpos.core.util.CoreMoneyFormatter

import java.math.BigDecimal

internal fun resolveMemberRechargeReceiptAmounts(
    currentBalanceAmount: BigDecimal?,
    actualAmount: BigDecimal,
    giftAmount: BigDecimal,
): MemberRechargeReceiptAmounts {
    val safeActualAmount = CoreMoneyFormatter.round(actualAmount.coerceAtLeast(BigDecimal.ZERO))
    val safeGiftAmount = CoreMoneyFormatter.round(giftAmount.coerceAtLeast(BigDecimal.ZERO))
    val totalReceivedAmount = CoreMoneyFormatter.round(safeActualAmount.add(safeGiftAmount))
    return MemberRechargeReceiptAmounts(
        actualAmount = safeActualAmount,
        giftAmount = safeGiftAmount,
        totalReceivedAmount = totalReceivedAmount,
        currentBalanceAmount = currentBalanceAmount
            ?.coerceAtLeast(BigDecimal.ZERO)
            ?.add(totalReceivedAmount)
            ?.let(CoreMoneyFormatter::round),
    )
}
