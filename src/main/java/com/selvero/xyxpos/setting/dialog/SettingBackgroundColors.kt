/*
 * Fixed, fully opaque colors for the settings dialog UI, named by role: ink, secondary, border,
 * subtle, accent.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.ui.graphics.Color

object SettingBackgroundColors {
    val Ink = Color(0xFF16171A)
    val Secondary = Color(0xFF687382)
    val Border = Color(0xFFDBDFE6)
    val Subtle = Color(0xFFF7F8FA)
    val Accent = Color(0xFFFF5C00)
    val AccentBackground = Color(0xFFFFF0E8)
}
