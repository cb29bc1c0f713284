/*
 * Holds the colour palette for these screens and maps each KdsPriorityLevel to a header background
 * and text colour. Most tokens are fixed ARGB constants. The card and footer backgrounds are
 * composable getters that read LocalAppCardBackgroundLevel, so they can only be read during
 * composition and follow the surrounding card depth. Both priority mappings cover the same levels,
 * giving dark text only on the light NORMAL tile.
 */
package com.selvero.xyxpos.kds.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.core.ui.card.LocalAppCardBackgroundLevel
import com.selvero.xyxpos.core.ui.card.AppCardBackgroundLevel
import com.selvero.xyxpos.core.ui.card.neutralCardColor
import com.selvero.xyxpos.kds.bean.KdsPriorityLevel

internal object KdsDesignTokens {
    val pageBackground = Color(0xFF1F2937)
    val panelBackground = Color(0xFF111827)

    /**
     * Delegates to the shared neutral card colour for the current depth level.
     */
    val cardBackground: Color
        @Composable get() = neutralCardColor(LocalAppCardBackgroundLevel.current)

    val cardFooterBackground: Color
        /**
         * The footer shade darkens from DEFAULT to DEEPEST. Because this `when` is exhaustive, a
         * new level will not compile until it is mapped here.
         */
        @Composable get() = when (LocalAppCardBackgroundLevel.current) {
            AppCardBackgroundLevel.DEFAULT -> Color(0xFFF9FAFB)
            AppCardBackgroundLevel.DEEP -> Color(0xFFE8EBEF)
            AppCardBackgroundLevel.DEEPEST -> Color(0xFFD5DBE2)
        }

    val completedBackground = Color(0xFFE5E7EB)
    val filterBackground = Color(0xFF374151)
    val selectedOrange = Color(0xFFFF5C00)
    val dangerBadge = Color(0xFFEF4444)
    val successGreen = Color(0xFF10B981)
    val divider = Color(0xFFE5E7EB)
    val secondaryText = Color(0xFF6B7280)
    val disabledText = Color(0xFF9CA3AF)
    val LightTileBackground = Color(0xFFFFEFE5)
}

internal fun KdsPriorityLevel.toHeaderBackgroundColor(): Color = when (this) {
    KdsPriorityLevel.CRITICAL -> Color(0xFF991B1B)
    KdsPriorityLevel.URGENT -> Color(0xFFEF4444)
    KdsPriorityLevel.WARNING -> Color(0xFFF59E0B)
    // NORMAL reuses the light tile token instead of a priority colour.
    KdsPriorityLevel.NORMAL -> KdsDesignTokens.LightTileBackground
}

internal fun KdsPriorityLevel.toHeaderContentColor(): Color = when (this) {
    // Only NORMAL has a light background, so it alone gets dark text and every other level gets
    // white.
    KdsPriorityLevel.NORMAL -> Color(0xFF1F2937)
    else -> Color.White
}
