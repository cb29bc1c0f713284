/*
 * Computes a practice's charge from its price type, matched after trimming and root-locale
 * uppercasing.
 */
package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal
import java.util.Locale

object GoodsPracticeAmountCalculator {
    /**
     * Null or unknown types return price unchanged; percentages give base×price/100, e.g. 50.00
     * and 10 give 5.0000.
     */
    fun calculate(priceType: String?, price: BigDecimal, discountedBaseAmount: BigDecimal): BigDecimal {
        return when ((priceType ?: "").trim().uppercase(Locale.ROOT)) {
            "NO_PRICE",
            "NONE",
            "EMPTY" -> BigDecimal.ZERO
            
            // price is a percentage of the discounted base amount
            "PERCENTAGE",
            "PERCENT",
            "PERCENTAGE_PRICE" -> discountedBaseAmount.multiply(price).movePointLeft(2)
            
            else -> price
        }
    }
}
