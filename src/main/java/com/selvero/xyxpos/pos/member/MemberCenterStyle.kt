/*
 * Defines the member center screen's fixed colors as Compose Color values in ARGB hex. The leading
 * FF makes each color fully opaque, and Color.White is the only library constant used.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.ui.graphics.Color

object MemberCenterStyle {
    val leftPanelColor = Color(0xFFF4F4F5)
    val rightPanelColor = Color.White
    val brandOrange = Color(0xFFFF5C00)
    val softOrange = Color(0xFFFFF5EE)
    /**
     * Same value as softOrange, but a separate name.
     */
    val guideBackground = Color(0xFFFFF5EE)
    val dividerColor = Color(0xFFE5E5E5)
    val hintTextColor = Color(0xFF9EA3AE)
    val bodyTextColor = Color(0xFF19191C)
    val captionTextColor = Color(0xFF6F7683)
    val lightCardColor = Color(0xFFF7F7F7)
    val PositiveColor = Color(0xFF13C91B)
}
