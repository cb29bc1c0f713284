/*
 * Holds one named fee line whose amount is already formatted as display text.
 */
package com.selvero.xyxpos.selforder.bean

import com.selvero.xyxpos.core.ui.text.CoreText

data class SelfOrderConfirmFeeUiState(
    val id: String,
    val name: CoreText,
    val amountText: String,
)
