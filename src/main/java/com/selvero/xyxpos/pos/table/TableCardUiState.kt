/*
 * Holds the display values for one table card: its texts, badge type, cleanup flag and three
 * colors.
 */
package com.selvero.xyxpos.pos.table

import androidx.compose.ui.graphics.Color

data class TableCardUiState(
    val title: String,
    val guestText: String,
    val durationStartTime: String?,
    val relationBadgeType: TableRelationBadgeType?,
    val pendingCleanup: Boolean,
    val backgroundColor: Color,
    val titleColor: Color,
    val infoColor: Color
)
