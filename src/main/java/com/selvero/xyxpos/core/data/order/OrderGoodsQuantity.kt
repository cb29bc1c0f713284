/*
 * Validates stored goods quantities and converts them to operation counts.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

object OrderGoodsQuantity {
    fun isValidStoredQuantity(quantity: BigDecimal?, weightDishes: Boolean?): Boolean {
        if (quantity == null || quantity.signum() < 0) {
            return false
        }
        val allowDecimal = weightDishes == true
        // 2.00 strips to scale 0 and passes; 2.5 fails unless weighed; null weightDishes means not
        // weighed.
        return allowDecimal || quantity.stripTrailingZeros().scale() <= 0
    }

    fun positiveQuantityOrNull(quantity: BigDecimal?, weightDishes: Boolean?): BigDecimal? {
        return quantity?.takeIf {
            isValidStoredQuantity(it, weightDishes) && it.signum() > 0
        }
    }

    fun operationCount(quantity: BigDecimal?, weightDishes: Boolean?): Int {
        val positiveQuantity = positiveQuantityOrNull(quantity, weightDishes) ?: return 0
        // Weighed 2.5 gives 1, unweighed 3 gives 3; zero, null or invalid gives 0.
        return if (weightDishes == true) 1 else positiveQuantity.toInt()
    }
}
