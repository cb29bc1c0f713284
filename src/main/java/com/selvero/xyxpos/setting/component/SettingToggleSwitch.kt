/*
 * Draws a pill-shaped on/off switch whose track color and thumb side follow the checked flag it is
 * given. It keeps no state of its own, so the caller must feed the new value from the callback
 * back into checked for the switch to move.
 */
package com.selvero.xyxpos.setting.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

@Composable
fun SettingToggleSwitch(
    checked: Boolean,
    modifier: Modifier = Modifier,
    onCheckedChange: ((Boolean) -> Unit)? = null
) {
    // With no callback no click handling is added, so the switch is display-only. A click passes
    // the inverted value, so true becomes false.
    val containerClickableModifier = if (onCheckedChange != null) {
        Modifier.clickable { onCheckedChange(!checked) }
    } else {
        Modifier
    }
    // Background and clickable come before padding, so the color and the click area cover the full
    // 84 by 48 track.
    Box(
        modifier = modifier
            .width(84.sdp())
            .height(48.sdp())
            .background(
                color = if (checked) Color(0xFFFF5C00) else Color(0xFFE5E7EB),
                shape = RoundedCornerShape(100.sdp())
            )
            .then(containerClickableModifier)
            .padding(horizontal = 4.sdp(), vertical = 4.sdp()),
        contentAlignment = Alignment.TopStart
    ) {
        // After 4 of padding on each side, 40 of the 48 height remains, which the 40 thumb fills
        // exactly; alignment moves it to the end when checked.
        Box(
            modifier = Modifier
                .align(if (checked) Alignment.CenterEnd else Alignment.CenterStart)
                .size(40.sdp())
                .background(Color.White, CircleShape)
        )
    }
}

@Preview
@Composable
private fun SettingToggleSwitchPreview() {
    OrderSystemTheme {
        // The empty callback means clicks in the preview never change the shown state.
        SettingToggleSwitch(checked = true, onCheckedChange = {})
    }
}
