/*
 * Immutable display state for one table card: name, guest and duration text with their colors,
 * optional trailing and duration badges, status dots and a disabled mark.
 */
package com.selvero.xyxpos.pos.bean.table

import androidx.compose.ui.graphics.Color

/**
 * Both badges default to the same gray text color on a transparent background.
 */
data class TableCardUiState(
    val name: String,
    val guestText: String,
    val durationText: String,
    val backgroundColor: Color,
    val titleColor: Color,
    val infoColor: Color,
    val trailingBadgeText: String? = null,
    val trailingBadgeTextColor: Color = Color(0xFF3F3F46),
    val trailingBadgeBackgroundColor: Color = Color.Transparent,
    val trailingDotColors: List<Color> = emptyList(),
    val durationBadgeText: String? = null,
    val durationBadgeTextColor: Color = Color(0xFF3F3F46),
    val durationBadgeBackgroundColor: Color = Color.Transparent,
    val showDisabledMark: Boolean = false
)
