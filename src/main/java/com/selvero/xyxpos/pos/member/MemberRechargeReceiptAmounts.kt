/*
 * Normalizes the amounts on a recharge receipt. Negative inputs clamp to zero, each value is
 * rounded by CoreMoneyFormatter, and the balance becomes the existing balance plus actual and
 * gift.
 */
package com.selvero.xyxpos.pos.member

import java.math.BigDecimal
import com.selvero.xyxpos.core.util.CoreMoneyFormatter

internal data class MemberRechargeReceiptAmounts(
    val actualAmount: BigDecimal,
    val giftAmount: BigDecimal,
    val totalReceivedAmount: BigDecimal,
    val currentBalanceAmount: BigDecimal?,
)

internal fun resolveMemberRechargeReceiptAmounts(
    currentBalanceAmount: BigDecimal?,
    actualAmount: BigDecimal,
    giftAmount: BigDecimal,
): MemberRechargeReceiptAmounts {
    val safeActualAmount = CoreMoneyFormatter.round(actualAmount.coerceAtLeast(BigDecimal.ZERO))
    val safeGiftAmount = CoreMoneyFormatter.round(giftAmount.coerceAtLeast(BigDecimal.ZERO))
    val totalReceivedAmount = CoreMoneyFormatter.round(safeActualAmount.add(safeGiftAmount))
    /**
     * For example, actual 100 and gift 20 give a total of 120. A balance of -5 clamps to 0 and
     * becomes 120, while a null balance stays null.
     */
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
