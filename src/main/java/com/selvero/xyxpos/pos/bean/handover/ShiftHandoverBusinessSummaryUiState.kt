/*
 * Holds a title, metric list, operator strings and settled order count text; only titleResId has a
 * default.
 */
package com.selvero.xyxpos.pos.bean.handover

data class ShiftHandoverBusinessSummaryUiState(
    val title: String,
    val metrics: List<ShiftHandoverFormulaMetricUiState>,
    val operators: List<String>,
    val settledOrderCountText: String,
    val titleResId: Int? = null
)
