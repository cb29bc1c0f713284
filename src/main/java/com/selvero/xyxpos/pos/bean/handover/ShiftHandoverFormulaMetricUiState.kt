/*
 * Holds one formula term's display text, with an optional string resource id and raw amount.
 */
package com.selvero.xyxpos.pos.bean.handover

import androidx.annotation.StringRes
import java.math.BigDecimal

data class ShiftHandoverFormulaMetricUiState(
    val title: String,
    val amountText: String,
    @param:StringRes val titleResId: Int? = null,
    val amount: BigDecimal? = null
)
