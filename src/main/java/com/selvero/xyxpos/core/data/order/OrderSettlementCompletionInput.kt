/*
 * Holds the options for completing a settlement, including a nullable entered change amount.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

data class OrderSettlementCompletionInput(
    val requireTableClear: Boolean,
    val enteredChangeAmount: BigDecimal?,
    val source: String,
    val automatic: Boolean
)
