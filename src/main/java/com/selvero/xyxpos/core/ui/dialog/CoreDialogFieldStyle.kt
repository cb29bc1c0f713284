/*
 * Supplies the corner shape and colors for outlined text fields in core dialogs; both functions
 * must be called from composable code.
 */
package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.core.ui.adapt.sdp

/**
 * Core 弹窗内表单输入的圆角与配色样式。
 */
object CoreDialogFieldStyle {

    /**
     * Each call builds a new shape with an sdp(14) corner radius.
     */
    @Composable
    fun shape(): RoundedCornerShape = RoundedCornerShape(sdp(14))

    /**
     * Focused border, label and cursor share one color; disabled matches unfocused for container
     * and border; unset colors keep Material defaults.
     */
    @Composable
    fun colors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
        focusedContainerColor = Color(0xFFFFF5EC),
        unfocusedContainerColor = Color(0xFFF5F6F8),
        disabledContainerColor = Color(0xFFF5F6F8),
        focusedBorderColor = Color(0xFFFF6A00),
        unfocusedBorderColor = Color(0xFFE8EAEE),
        disabledBorderColor = Color(0xFFE8EAEE),
        focusedLabelColor = Color(0xFFFF6A00),
        unfocusedLabelColor = Color(0xFF667085),
        focusedTextColor = Color(0xFF19191C),
        unfocusedTextColor = Color(0xFF19191C),
        cursorColor = Color(0xFFFF6A00)
    )
}
