/*
 * Derives settlement figures from due, received and change amounts under a money context:
 * sufficiency and pending change defer to CheckoutAmountStatusResolver, while change checks and
 * paid amount round-trip through minor units.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

object OrderChangeCalculator {
    /**
     * Passing zero change once change is explicitly confirmed makes the resolver judge the
     * received amount alone; any status other than PAYMENT_DUE counts as enough.
     */
    fun hasSufficientPaymentForSettlement(
        dueAmount: BigDecimal,
        receivedAmount: BigDecimal,
        confirmedChangeAmount: BigDecimal,
        explicitChangeConfirmed: Boolean,
        money: OrderMoneyCalculationContext = OrderMoneyCalculationContext.current(),
    ): Boolean = CheckoutAmountStatusResolver
        .resolve(
            dueAmount,
            receivedAmount,
            if (explicitChangeConfirmed) BigDecimal.ZERO else confirmedChangeAmount,
            money,
        )
        .status != CheckoutAmountStatus.PAYMENT_DUE

    fun changeForSettlement(
        enteredAmount: BigDecimal?,
        receivedAmount: BigDecimal,
        recordedAmount: BigDecimal,
        money: OrderMoneyCalculationContext = OrderMoneyCalculationContext.current(),
    ): BigDecimal? {
        val resolved = enteredAmount ?: recordedAmount.max(BigDecimal.ZERO)
        // Negative change, or change above the received amount floored at zero, yields null:
        // received 10 with entered 12 gives null.
        if (resolved.signum() < 0 || resolved > receivedAmount.max(BigDecimal.ZERO)) return null
        val normalized = money.fromMinorUnit(money.toMinorUnit(resolved))
        // Null also when the round trip through minor units alters the value, meaning finer
        // precision than the unit allows; compareTo ignores scale, so 2.5 and 2.50 both pass.
        return normalized.takeIf { resolved.compareTo(it) == 0 }
    }

    fun actualPaidAmount(
        receivedAmount: BigDecimal,
        confirmedChangeAmount: BigDecimal,
        money: OrderMoneyCalculationContext = OrderMoneyCalculationContext.current(),
    ): BigDecimal {
        val receivedMinor = money.toMinorUnit(receivedAmount.max(BigDecimal.ZERO))
        val changeMinor = money.toMinorUnit(confirmedChangeAmount.max(BigDecimal.ZERO))
        // Both inputs and their difference are floored at zero, so received 20 with change 25
        // returns zero rather than -5.
        return money.fromMinorUnit((receivedMinor - changeMinor).coerceAtLeast(0))
    }

    fun pendingChangeAmount(
        receivedAmount: BigDecimal,
        totalDueAmount: BigDecimal,
        confirmedChangeAmount: BigDecimal,
        money: OrderMoneyCalculationContext = OrderMoneyCalculationContext.current(),
    ): BigDecimal {
        val changeDue = CheckoutAmountStatusResolver
            .resolve(totalDueAmount, receivedAmount, confirmedChangeAmount, money)
            .changeDueMinor
        return money.fromMinorUnit(changeDue)
    }
}
