/*
 * Converts due, received and confirmed change to minor-unit integers and classifies the balance by
 * sign.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

/** 数据层拥有结算金额语义；界面只读取该状态和结果，不比较浮点阈值。 */
object CheckoutAmountStatusResolver {
    fun resolve(
        dueAmount: BigDecimal,
        receivedAmount: BigDecimal,
        confirmedChangeAmount: BigDecimal,
        money: OrderMoneyCalculationContext = OrderMoneyCalculationContext.current()
    ): CheckoutAmountDecision {
        val dueMinor = money.toMinorUnit(dueAmount.max(BigDecimal.ZERO))
        val receivedMinor = money.toMinorUnit(receivedAmount.max(BigDecimal.ZERO))
        val changeMinor = money.toMinorUnit(confirmedChangeAmount.max(BigDecimal.ZERO))
        // Balance is due minus received plus change; e.g. due 1000, received 1500, change 0 gives
        // -500, CHANGE_DUE; change 500 gives 0, READY_TO_SETTLE. Long overflow throws
        // ArithmeticException.
        val balanceMinor = Math.addExact(Math.subtractExact(dueMinor, receivedMinor), changeMinor)
        return CheckoutAmountDecision(
            status = when {
                balanceMinor > 0 -> CheckoutAmountStatus.PAYMENT_DUE
                balanceMinor < 0 -> CheckoutAmountStatus.CHANGE_DUE
                else -> CheckoutAmountStatus.READY_TO_SETTLE
            },
            balanceMinor = balanceMinor
        )
    }
}
