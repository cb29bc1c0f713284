/*
 * One labelled amount line; label and amount are text, labelResId defaults to null.
 */
package com.selvero.xyxpos.pos.bean.handover

data class ShiftHandoverAmountDetailItemUiState(
    val label: String,
    val amountText: String,
    val labelResId: Int? = null
)
