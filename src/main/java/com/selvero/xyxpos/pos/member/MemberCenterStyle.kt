package com.selvero.xyxpos.pos.member

import androidx.compose.ui.graphics.Color

/**
 * Colours shared across the member-center screens.
 */
object MemberCenterStyle {
    val LeftPanelColor = Color(0xFFF4F4F5)
    val RightPanelColor = Color.White
    val BrandOrange = Color(0xFFFF5C00)
    val SoftOrange = Color(0xFFFFF5EE)
    /**
     * Same value as SoftOrange, but a separate name.
     */
    val GuideBackground = Color(0xFFFFF5EE)
    val DividerColor = Color(0xFFE5E5E5)
    val HintTextColor = Color(0xFF9EA3AE)
    val BodyTextColor = Color(0xFF19191C)
    val CaptionTextColor = Color(0xFF6F7683)
    val LightCardColor = Color(0xFFF7F7F7)
    val PositiveColor = Color(0xFF13C91B)
}
