/*
 * Immutable value joining a profile, detail state and business date text.
 */
package com.selvero.xyxpos.pos.bean.handover

data class DailySettlementOverviewUiState(
    val profile: ShiftProfileUiState,
    val businessDate: String,
    val detail: ShiftHandoverDetailUiState
)
