/*
 * Computes a goods price after a percent-off discount. It uses the decimal places and rounding of
 * the given money context, which defaults to the current one. The discount amount is derived from
 * the two rounded prices rather than from the rate.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.order.OrderMoneyCalculationContext
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import java.math.BigDecimal

object GoodsDiscountPriceCalculator {
    fun calculate(
        originalPrice: BigDecimal,
        discountStatus: Boolean?,
        discountRate: Int?,
        money: OrderMoneyCalculationContext = OrderMoneyCalculationContext.current()
    ): GoodsDiscountPrice {
        val decimalPlaces = money.decimalPlaces
        val calculation = money.calculation
        // Negative prices are clamped to zero before rounding.
        val safeOriginalPrice = CoreMoneyFormatter.round(
            originalPrice.max(BigDecimal.ZERO),
            decimalPlaces,
            calculation
        )
        // A rate outside 1..100 becomes null, so no discount is applied and no rate is reported.
        val safeRate = discountRate?.takeIf { it in MinDiscountRate..MaxDiscountRate }
        val discountedPrice = if (discountStatus == true && safeRate != null) {
            // The rate is the percent taken off. For example, 20.00 at rate 15 gives 20.00 × 85 /
            // 100 = 17.00.
            safeOriginalPrice
                .multiply(BigDecimal.valueOf((MaxDiscountRate - safeRate).toLong()))
                .divide(BigDecimal.valueOf(MaxDiscountRate.toLong()))
                .setScale(decimalPlaces, calculation.roundingMode)
        } else {
            safeOriginalPrice
        }
        val rawDiscountAmount = CoreMoneyFormatter.subtractRounded(
            safeOriginalPrice,
            discountedPrice,
            decimalPlaces,
            calculation
        ).max(BigDecimal.ZERO)

        // isDiscounted follows the actual amount, so a discount that rounds to zero reports false.
        return GoodsDiscountPrice(
            originalPrice = safeOriginalPrice,
            discountedPrice = discountedPrice,
            discountAmount = rawDiscountAmount,
            discountRate = safeRate,
            isDiscounted = rawDiscountAmount > BigDecimal.ZERO
        )
    }

    private const val MinDiscountRate = 1
    private const val MaxDiscountRate = 100
}
