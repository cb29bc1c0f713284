/*
 * Holds display data for operation statistic cards: a title, tab labels, card lists keyed by
 * string, and optional string resource ids.
 */
package com.selvero.xyxpos.pos.bean.handover

import androidx.annotation.StringRes

data class ShiftHandoverOperationStatsUiState(
    val title: String,
    val tabs: List<String>,
    val pages: Map<String, List<ShiftHandoverOperationStatCardUiState>>,
    @StringRes val titleResId: Int? = null,
    val tabResIds: List<Int> = emptyList()
)
