/*
 * Holds a shift profile's name and role, plus an avatar URL that defaults to null.
 */
package com.selvero.xyxpos.pos.bean.handover

data class ShiftProfileUiState(
    val name: String,
    val role: String,
    val avatarUrl: String? = null,
)
