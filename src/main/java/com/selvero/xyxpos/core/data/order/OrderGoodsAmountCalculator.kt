/*
 * Computes order line amounts and quantity labels for normal and weighed dishes. Both amount
 * methods first choose a sale multiplier and an extra multiplier. They then pass the unit price,
 * practice amount and ingredient amount, each with its multiplier, to the money context's
 * sumProducts. The two methods differ only in taking the discounted or the original unit price
 * from OrderGoodsDiscountCalculator. A non-positive sale multiplier returns zero at once, so
 * extras are never charged on their own.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal
import java.math.RoundingMode

object OrderGoodsAmountCalculator {
    private const val MAX_QUANTITY_DECIMALS = 3

    /**
     * 单条订单商品金额，统一使用显式金额计算上下文。
     */
    fun lineAmount(
        item: OrderGoodsItemEntity,
        quantity: Int = item.operationCount,
        money: OrderMoneyCalculationContext = OrderMoneyCalculationContext.current()
    ): BigDecimal {
        val saleMultiplier = saleMultiplier(item, quantity)
        if (saleMultiplier.signum() <= 0) return BigDecimal.ZERO

        val extraMultiplier = extraMultiplier(item, quantity)
        // Example: a normal dish with quantity 2, discounted unit price 8 and practice amount 1
        // sums 8×2 plus 1×2.
        return money.sumProducts(
            OrderGoodsDiscountCalculator.discountedUnitPrice(item, money) to saleMultiplier,
            (item.practiceAmount ?: BigDecimal.ZERO) to extraMultiplier,
            (item.ingredientAmount ?: BigDecimal.ZERO) to extraMultiplier
        )
    }

    /**
     * 单条订单商品优惠前金额。优惠金额只从该金额和实付金额相减得出。
     */
    fun originalLineAmount(
        item: OrderGoodsItemEntity,
        quantity: Int = item.operationCount,
        money: OrderMoneyCalculationContext = OrderMoneyCalculationContext.current()
    ): BigDecimal {
        val saleMultiplier = saleMultiplier(item, quantity)
        if (saleMultiplier.signum() <= 0) return BigDecimal.ZERO

        val extraMultiplier = extraMultiplier(item, quantity)
        return money.sumProducts(
            OrderGoodsDiscountCalculator.originalUnitPrice(item, money) to saleMultiplier,
            (item.practiceAmount ?: BigDecimal.ZERO) to extraMultiplier,
            (item.ingredientAmount ?: BigDecimal.ZERO) to extraMultiplier
        )
    }

    fun quantityText(
        item: OrderGoodsItemEntity,
        quantity: Int = item.operationCount,
        normalPrefix: String = "x"
    ): String {
        if (item.weightDishes != true) {
            // Negative counts are shown as zero, so -1 renders as x0.
            return normalPrefix + quantity.coerceAtLeast(0)
        }
        val quantityText = formatQuantity(item.quantity ?: BigDecimal.ZERO)
        val unitName = item.unitName.orEmpty().trim()
        return if (unitName.isBlank()) quantityText else "$quantityText $unitName"
    }

    fun formatQuantity(quantity: BigDecimal): String {
        // Non-positive quantities print as 0; others are truncated, not rounded, to three
        // decimals, so 1.23456 gives 1.234 and 2.500 gives 2.5.
        return (quantity.takeIf { it.signum() > 0 } ?: BigDecimal.ZERO)
            .setScale(MAX_QUANTITY_DECIMALS, RoundingMode.DOWN)
            .stripTrailingZeros()
            .toPlainString()
    }

    /**
     * 正常菜售卖维度与称重明细维度分离，防止称重明细把重量误乘两次。
     */
    private fun saleMultiplier(item: OrderGoodsItemEntity, quantity: Int): BigDecimal {
        // This check comes before the weighed branch, so a weighed dish with a zero operation
        // count also costs nothing.
        if (quantity <= 0) return BigDecimal.ZERO

        if (item.weightDishes != true) {
            return BigDecimal.valueOf(quantity.toLong())
        }
        return OrderGoodsQuantity.positiveQuantityOrNull(item.quantity, true)
            ?: BigDecimal.ZERO
    }

    private fun extraMultiplier(item: OrderGoodsItemEntity, quantity: Int): BigDecimal {
        // Weighed dishes charge practice and ingredient amounts once per line, not once per weight
        // unit.
        return if (item.weightDishes == true) {
            BigDecimal.ONE
        } else {
            BigDecimal.valueOf(quantity.toLong())
        }
    }
}
