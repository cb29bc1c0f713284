/*
 * Draws a clickable pill-shaped dialog button with centered text, whose colors come from the
 * primary flag and the enabled state.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreButtonTokens

/**
 * 弹窗按钮，使用胶囊形圆角。
 */
@Composable
internal fun DialogButton(
    text: String,
    primary: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // 禁用状态使用次要容器色与灰色文字。
    val backgroundColor = when {
        // Disabled is checked first, so a disabled primary button still gets the secondary
        // container color.
        !enabled -> CoreButtonTokens.secondaryContainer
        primary -> CoreButtonTokens.primaryContainer
        else -> CoreButtonTokens.secondaryContainer
    }
    val textColor = when {
        // Every disabled button gets this fixed gray text, primary or not.
        !enabled -> Color(0xFF9CA3AF)
        primary -> CoreButtonTokens.primaryContent
        else -> CoreButtonTokens.secondaryContent
    }
    // The border depends only on primary: secondary buttons keep the outline even when disabled,
    // and primary ones draw a transparent border.
    val border = if (primary) Color.Transparent else CoreButtonTokens.outline
    // Enabled is passed to clickable, so taps do nothing while disabled; padding comes last, so
    // the pill and its border cover the padded area.
    Box(
        modifier = modifier
            .background(backgroundColor, CoreButtonTokens.pillShape)
            .border(sdp(1f), border, CoreButtonTokens.pillShape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = sdp(18)),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = textColor, fontSize = ssp(24), fontWeight = FontWeight.Medium)
    }
}
