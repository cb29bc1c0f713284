package com.selvero.xyxpos.pos.bean.member

import androidx.compose.ui.graphics.Color

/**
 * valueColor defaults to fully opaque ARGB 0xFF19191C; clickable must be set explicitly.
 */
data class MemberCenterMetricItemUiState(
    val label: String,
    val value: String,
    val labelResId: Int? = null,
    val valueResId: Int? = null,
    val valueColor: Color = Color(0xFF19191C),
    val clickable: Boolean = false
)
