/*
 * Holds one staff entry's display data: name, role, avatar, selection flag and optional id.
 */
package com.selvero.xyxpos.pos.bean.opendesk

import androidx.compose.ui.graphics.Color

data class OpenDeskStaffUiState(
    val name: String,
    val role: String,
    val avatarText: String,
    val avatarColor: Color,
    val avatarUrl: String? = null,
    val selected: Boolean = false,
    val id: Long? = null
)
