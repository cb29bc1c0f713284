/*
 * Titled amount text for one shift summary metric, with an optional title string resource.
 */
package com.selvero.xyxpos.pos.bean.handover

import androidx.annotation.StringRes

data class ShiftSummaryMetricUiState(
    val title: String,
    val amountText: String,
    @StringRes val titleResId: Int? = null
)
