/*
 * Display values for one shift session card: status, amount, starter, duration and its action
 * button.
 */
package com.selvero.xyxpos.pos.bean.handover

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color

/**
 * Only shiftId, currentShift, canHandover and the two resource ids have defaults; every other
 * field must be given.
 */
data class ShiftSessionCardUiState(
    val shiftId: String = "",
    val statusText: String,
    val statusColor: Color,
    val amountText: String,
    val starterName: String,
    val durationText: String,
    val actionText: String,
    val actionFilled: Boolean,
    val currentShift: Boolean = false,
    val canHandover: Boolean = false,
    @StringRes val statusTextResId: Int? = null,
    @StringRes val actionTextResId: Int? = null
)
