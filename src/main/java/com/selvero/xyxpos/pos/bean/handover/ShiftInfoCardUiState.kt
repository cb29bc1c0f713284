/*
 * Holds one info card's title and value, plus an optional title resource id.
 */
package com.selvero.xyxpos.pos.bean.handover

data class ShiftInfoCardUiState(
    val title: String,
    val value: String,
    val titleResId: Int? = null,
)
