/*
 * Fixed colour and shape values that buttons read as shared tokens: container and content pairs
 * for the primary, secondary and disabled states, plus an outline colour.
 */
package com.selvero.xyxpos.core.ui.button

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape

/**
 * Shared button colours and the fully rounded pill shape.
 */
object CoreButtonTokens {
    /**
     * The radius is half the shorter side, so the ends stay round at any button height.
     */
    val pillShape: Shape = RoundedCornerShape(percent = 50)
    val primaryContainer = Color(0xFFFF5C00)
    val primaryContent = Color.White
    val secondaryContainer = Color(0xFFF2F3F5)
    val secondaryContent = Color(0xFF5B5F66)
    val outline = Color(0xFFE4E4E4)
    val disabledContainer = Color(0xFFE5E7EB)
    val disabledContent = Color(0xFF9CA3AF)
}
