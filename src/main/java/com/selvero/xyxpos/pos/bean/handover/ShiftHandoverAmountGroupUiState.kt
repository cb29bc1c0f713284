/*
 * Titled amount text with detail items, empty by default, and a null-defaulting titleResId.
 */
package com.selvero.xyxpos.pos.bean.handover

data class ShiftHandoverAmountGroupUiState(
    val title: String,
    val amountText: String,
    val detailItems: List<ShiftHandoverAmountDetailItemUiState> = emptyList(),
    val titleResId: Int? = null
)
