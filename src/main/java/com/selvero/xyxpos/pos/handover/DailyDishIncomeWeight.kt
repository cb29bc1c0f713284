/*
 * Pairs a unit price with a quantity; their product is one allocation weight.
 */
package com.selvero.xyxpos.pos.handover

import java.math.BigDecimal

data class DailyDishIncomeWeight(
    val unitPrice: BigDecimal,
    val quantity: BigDecimal
)
