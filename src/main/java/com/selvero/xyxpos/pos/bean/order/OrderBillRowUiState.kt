/*
 * Immutable display model for one bill row, with optional resource ids next to the label and
 * action strings, plus expandable detail items.
 */
package com.selvero.xyxpos.pos.bean.order

data class OrderBillRowUiState(
    val id: String,
    val label: String,
    val labelResId: Int? = null,
    val amountText: String,
    val highlight: Boolean = false,
    val actionText: String? = null,
    val actionTextResId: Int? = null,
    val expandable: Boolean = false,
    val detailItems: List<OrderBillDetailItemUiState> = emptyList()
)
