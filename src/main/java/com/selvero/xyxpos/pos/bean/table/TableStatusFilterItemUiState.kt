/*
 * Display state for one status filter entry: its filter, count, optional dot colors and selection
 * flag.
 */
package com.selvero.xyxpos.pos.bean.table

import androidx.compose.ui.graphics.Color

data class TableStatusFilterItemUiState(
    val filter: TableStatusFilter,
    val count: Int,
    val dotColor: Color? = null,
    val dotBackgroundColor: Color? = null,
    val selected: Boolean = false
)
