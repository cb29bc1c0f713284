/*
 * Data for one manual order fee: id, label, amount and an optional maximum.
 */
package com.selvero.xyxpos.pos.bean.order

import java.math.BigDecimal

data class OrderManualAdditionalFeeUiState(
    val feeId: Long,
    val label: String,
    val labelResId: Int? = null,
    val amount: BigDecimal,
    val maxAmount: BigDecimal? = null
)
