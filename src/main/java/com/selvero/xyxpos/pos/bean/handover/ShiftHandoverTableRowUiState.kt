package com.selvero.xyxpos.pos.bean.handover

/**
 * Styling sets and child rows all default to empty, so a plain row needs only cells.
 */
data class ShiftHandoverTableRowUiState(
    val cells: List<String>,
    val emphasizedColumns: Set<Int> = emptySet(),
    val mutedColumns: Set<Int> = emptySet(),
    val cellResIds: List<Int> = emptyList(),
    val summaryRow: Boolean = false,
    val stableKey: String? = null,
    val childRows: List<ShiftHandoverTableRowUiState> = emptyList(),
    val strikethroughColumns: Set<Int> = emptySet(),
    val childRow: Boolean = false,
    // Columns whose cell text is aligned to the end (amount columns of summary rows)
    val rightAlignedColumns: Set<Int> = emptySet()
)
