/*
 * Holds alert text as prefix, highlight, suffix and action strings; the ResId fields default to
 * null.
 */
package com.selvero.xyxpos.pos.bean.handover

data class ShiftAlertUiState(
    val prefixText: String,
    val highlightText: String,
    val suffixText: String,
    val actionText: String,
    val prefixTextResId: Int? = null,
    val suffixTextResId: Int? = null,
    val actionTextResId: Int? = null
)
