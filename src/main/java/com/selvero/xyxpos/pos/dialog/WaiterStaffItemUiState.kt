/*
 * UI state for one staff row, with its avatar text, colour and optional image URL.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.ui.graphics.Color

data class WaiterStaffItemUiState(
    val id: Long,
    val name: String,
    val role: String,
    val avatarText: String,
    val avatarColor: Color,
    val avatarUrl: String? = null,
)
