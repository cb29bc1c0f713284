/*
 * Immutable display model for one discount choice, with enabled and selected flags.
 */
package com.selvero.xyxpos.pos.bean.order

data class OrderDiscountOptionUiState(
    val id: String,
    val label: String,
    val labelResId: Int? = null,
    val enabled: Boolean = true,
    val selected: Boolean = false
)
