/*
 * Holds display data for one label-value row, with an optional label string resource.
 */
package com.selvero.xyxpos.pos.bean.handover

import androidx.annotation.StringRes

data class ShiftHandoverKeyValueMetricUiState(
    val label: String,
    val value: String,
    @param:StringRes val labelResId: Int? = null
)
