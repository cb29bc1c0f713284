/*
 * Immutable display data for one order erase option, pairing literal texts with optional resource
 * ids and a precomputed expected erase amount.
 */
package com.selvero.xyxpos.pos.bean.order

import java.math.BigDecimal

data class OrderEraseOptionUiState(
    val id: Long,
    val label: String,
    val labelResId: Int? = null,
    val description: String,
    val ruleText: String = "",
    val ruleTextResId: Int? = null,
    val precisionValueText: String = "",
    val expectedEraseAmount: BigDecimal = BigDecimal.ZERO,
    val expectedEraseAmountText: String = "",
    val selected: Boolean = false
)
