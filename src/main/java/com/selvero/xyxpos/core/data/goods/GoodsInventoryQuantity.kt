/*
 * Normalizes inventory quantities to at most three decimals, with -1 meaning unlimited.
 */
package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal
import java.math.RoundingMode

object GoodsInventoryQuantity {
    private const val SCALE = 3

    val UNLIMITED: BigDecimal = BigDecimal.ONE.negate()
    val ZERO: BigDecimal = BigDecimal.ZERO

    /**
     * For example, 1.23456 becomes 1.235 and 2.5000 becomes 2.5, while any negative value becomes
     * -1.
     */
    fun normalize(value: BigDecimal): BigDecimal {
        if (value < ZERO) {
            return UNLIMITED
        }
        return value.setScale(SCALE, RoundingMode.HALF_UP).stripTrailingZeros()
    }

    /**
     * Deltas keep their sign, so -0.0004 rounds to zero instead of becoming unlimited.
     */
    fun normalizeDelta(value: BigDecimal): BigDecimal {
        return value.setScale(SCALE, RoundingMode.HALF_UP).stripTrailingZeros()
    }

    fun isZero(value: BigDecimal): Boolean {
        return value.signum() == 0
    }

    fun isPositive(value: BigDecimal): Boolean {
        return value.signum() > 0
    }

    fun format(value: BigDecimal): String {
        if (value < ZERO) {
            return "-1"
        }
        // toPlainString avoids exponent output, because stripTrailingZeros turns 100 into 1E+2.
        return normalize(value).stripTrailingZeros().toPlainString()
    }
}
