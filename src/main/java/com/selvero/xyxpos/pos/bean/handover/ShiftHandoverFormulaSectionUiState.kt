/*
 * Holds display data for one formula section: metric terms, operator strings, extra metrics that
 * default to empty, and an optional footer action.
 */
package com.selvero.xyxpos.pos.bean.handover

import androidx.annotation.StringRes

data class ShiftHandoverFormulaSectionUiState(
    val title: String,
    val suffixText: String? = null,
    val metrics: List<ShiftHandoverFormulaMetricUiState>,
    val operators: List<String>,
    val supplementalMetrics: List<ShiftHandoverFormulaMetricUiState> = emptyList(),
    val footerActionText: String? = null,
    @param:StringRes val footerActionTextResId: Int? = null,
    val footerActionType: ShiftHandoverFormulaAction? = null,
    @param:StringRes val titleResId: Int? = null,
    @param:StringRes val suffixTextResId: Int? = null
)
