/*
 * Provides internal self-order price helpers: one applies a product's discount to a base unit
 * price, the other formats an amount as currency text.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.data.goods.GoodsDiscountPriceCalculator
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.selforder.bean.SelfOrderProductUiState

import java.math.BigDecimal

internal fun SelfOrderProductUiState.discountedBaseUnitPrice(baseUnitPrice: BigDecimal): BigDecimal {
    // Discount status and rate come from the product; only the calculator's discounted price is
    // returned.
    return GoodsDiscountPriceCalculator.calculate(
        originalPrice = baseUnitPrice,
        discountStatus = discountStatus,
        discountRate = discountRate
    ).discountedPrice
}

internal fun BigDecimal.toCurrencyText(): String = CoreMoneyFormatter.format(this)
