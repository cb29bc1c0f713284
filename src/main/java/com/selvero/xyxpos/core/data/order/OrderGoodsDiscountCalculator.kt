/*
 * Derives unit prices and discount amounts for order goods lines from their price and discount
 * snapshot fields. Every result starts from originalUnitPrice, and discountedUnitPrice applies a
 * rate or a fixed price on top of it. The item-based lineDiscountAmount subtracts the discounted
 * line total from the original one, both taken from OrderGoodsAmountCalculator. All arithmetic
 * goes through the supplied money context.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

object OrderGoodsDiscountCalculator {
    private const val MIN_DISCOUNT_RATE = 1
    private const val MAX_DISCOUNT_RATE = 100

    /**
     * 优惠后的单价只由快照字段重新计算。
     */
    fun discountedUnitPrice(
        item: OrderGoodsItemEntity,
        money: OrderMoneyCalculationContext = OrderMoneyCalculationContext.current()
    ): BigDecimal {
        val originalPrice = originalUnitPrice(item, money)
        return when {
            item.discountStatus != true -> originalPrice
            // The rate is the percentage taken off and takes priority over discountPrice. Rate 20
            // on price 10 multiplies by 0.8 to give 8, and rate 100 gives zero. Dividing by 100
            // always terminates, so the division cannot throw.
            item.discountRate in MIN_DISCOUNT_RATE..MAX_DISCOUNT_RATE -> {
                money.multiply(
                    originalPrice,
                    BigDecimal.valueOf((MAX_DISCOUNT_RATE - item.discountRate!!).toLong())
                        .divide(BigDecimal.valueOf(MAX_DISCOUNT_RATE.toLong()))
                )
            }
            // A fixed price is used only when the rate is out of range, and it is capped at the
            // original price.
            item.discountPrice?.takeIf { it.signum() >= 0 } != null -> item.discountPrice!!
                .max(BigDecimal.ZERO)
                .min(originalPrice)
                .let(money::round)
            else -> originalPrice
        }
    }

    /** 订单原价是所有优惠计算的基准。 */
    fun originalUnitPrice(
        item: OrderGoodsItemEntity,
        money: OrderMoneyCalculationContext = OrderMoneyCalculationContext.current()
    ): BigDecimal = money.round((item.price ?: BigDecimal.ZERO).max(BigDecimal.ZERO))

    /**
     * 明细优惠金额为优惠前金额与优惠后金额之差，最小为零。
     */
    fun lineDiscountAmount(
        item: OrderGoodsItemEntity,
        quantity: Int = item.operationCount,
        money: OrderMoneyCalculationContext = OrderMoneyCalculationContext.current()
    ): BigDecimal {
        val saleQuantity = quantity.coerceAtLeast(0)
        if (saleQuantity == 0) return BigDecimal.ZERO

        // Practice and ingredient extras appear in both totals with the same multipliers, so they
        // cancel. For example, price 10, rate 20 and quantity 2 give 20 minus 16, that is 4.
        return money.subtract(
            OrderGoodsAmountCalculator.originalLineAmount(item, saleQuantity, money),
            OrderGoodsAmountCalculator.lineAmount(item, saleQuantity, money)
        )
            .max(BigDecimal.ZERO)
    }

    /**
     * 按折扣率计算明细优惠金额，折扣率不在有效范围时为零。
     */
    fun lineDiscountAmount(
        originalPrice: BigDecimal,
        discountStatus: Boolean?,
        discountRate: Int?,
        quantity: Int,
        money: OrderMoneyCalculationContext = OrderMoneyCalculationContext.current()
    ): BigDecimal {
        val saleQuantity = quantity.coerceAtLeast(0)
        if (saleQuantity == 0 || discountStatus != true) return BigDecimal.ZERO

        return if (discountRate in MIN_DISCOUNT_RATE..MAX_DISCOUNT_RATE) {
            // The rate is scaled by quantity first, so rate 20 and quantity 3 pass 60 over 100 to
            // the context's proportion.
            money.proportion(
                originalPrice.max(BigDecimal.ZERO),
                BigDecimal.valueOf((discountRate!! * saleQuantity).toLong()),
                BigDecimal.valueOf(MAX_DISCOUNT_RATE.toLong())
            )
        } else {
            BigDecimal.ZERO
        }
    }

    /**
     * Each item uses its own operationCount as its quantity.
     */
    fun totalDiscountAmount(
        items: List<OrderGoodsItemEntity>,
        money: OrderMoneyCalculationContext = OrderMoneyCalculationContext.current()
    ): BigDecimal = money.sum(items.map { lineDiscountAmount(it, money = money) })
}
