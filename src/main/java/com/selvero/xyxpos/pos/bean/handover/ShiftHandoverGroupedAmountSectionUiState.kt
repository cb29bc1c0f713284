/*
 * Holds display data for grouped amounts: a preformatted total, main groups, and supplemental
 * groups that default to empty.
 */
package com.selvero.xyxpos.pos.bean.handover

import androidx.annotation.StringRes

data class ShiftHandoverGroupedAmountSectionUiState(
    val title: String,
    val subtitle: String? = null,
    val totalText: String,
    val groups: List<ShiftHandoverAmountGroupUiState>,
    @param:StringRes val titleResId: Int? = null,
    val supplementalGroups: List<ShiftHandoverAmountGroupUiState> = emptyList()
)
