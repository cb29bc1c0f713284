/*
 * Describes one handover table: its kind, header texts, column labels, rows and which columns are
 * centered.
 */
package com.selvero.xyxpos.pos.bean.handover

import androidx.annotation.StringRes

/**
 * The centeredColumns default is computed once from columns at construction: three columns give
 * {1, 2}, and one column gives an empty set. A copy with new columns keeps the old set.
 */
data class ShiftHandoverTableSectionUiState(
    val type: ShiftHandoverTableSectionType,
    val title: String,
    val subtitle: String? = null,
    val columns: List<String>,
    val rows: List<ShiftHandoverTableRowUiState>,
    @StringRes val titleResId: Int? = null,
    @StringRes val subtitleResId: Int? = null,
    val columnResIds: List<Int> = emptyList(),
    // By default every column except the first is centered
    val centeredColumns: Set<Int> = columns.indices.drop(1).toSet()
)
