/*
 * Holds the countdown text to show and an expired flag.
 */
package com.selvero.xyxpos.pos.table

internal data class TableAutoClearCountdownUiState(
    val displayText: String,
    val expired: Boolean
)
