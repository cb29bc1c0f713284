/*
 * Groups the colors, text style and corner shape that remark input fields share; sizes scale
 * through ssp and sdp, so those getters are @Composable and must run inside composition.
 */
package com.selvero.xyxpos.core.ui.widght

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp

/**
 * 统一的备注输入框样式。
 */
object CoreRemarkFieldStyle {
    val borderColor = Color(0xFFD1D5DC)
    val containerColor = Color.White
    val textColor = Color(0xFF0A0A0A)
    /**
     * The placeholder is the text color at half opacity, so it follows any change to textColor.
     */
    val placeholderColor = textColor.copy(alpha = 0.5f)

    @Composable
    fun textStyle() = TextStyle(
        fontSize = 24.ssp(),
        lineHeight = 32.ssp(),
    )

    @Composable
    fun shape(): RoundedCornerShape = RoundedCornerShape(14.sdp())

    /**
     * Passes the same text, container, border and placeholder colors for the focused, unfocused
     * and disabled states, so the field looks the same when it gains focus or is disabled.
     */
    @Composable
    fun outlinedColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = textColor,
        unfocusedTextColor = textColor,
        disabledTextColor = textColor,
        focusedContainerColor = containerColor,
        unfocusedContainerColor = containerColor,
        disabledContainerColor = containerColor,
        focusedBorderColor = borderColor,
        unfocusedBorderColor = borderColor,
        disabledBorderColor = borderColor,
        focusedPlaceholderColor = placeholderColor,
        unfocusedPlaceholderColor = placeholderColor,
        disabledPlaceholderColor = placeholderColor,
    )
}
