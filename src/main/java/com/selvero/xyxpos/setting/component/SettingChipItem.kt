/*
 * Renders one setting option as a rounded chip whose look follows option.selected. A selected chip
 * gets an orange fill, a zero-width border and white text. An unselected chip gets a transparent
 * fill, a 1.sdp light grey border and dark grey text. The chip is only clickable when onClick is
 * passed, so the same composable can also serve as a display-only item, as in the preview. It
 * holds no state, because the caller supplies both label and selection through
 * SettingOptionUiState.
 */
package com.selvero.xyxpos.setting.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.selection.CoreEqualWidthSelectionText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.setting.bean.SettingOptionKey
import com.selvero.xyxpos.setting.bean.SettingOptionUiState

@Composable
fun SettingChipItem(
    option: SettingOptionUiState,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null
) {
    // The background and the border share this shape so that the fill and the outline have the
    // same rounded corners.
    val shape = RoundedCornerShape(6.sdp)
    // The caller's modifier is applied first, so its size or weight settings come before the
    // chip's own minimum height, fill, border and click handling.
    Box(
        modifier = modifier
            .defaultMinSize(minHeight = 64.sdp)
            .background(
                color = if (option.selected) Color(0xFFFF5C00) else Color.Transparent,
                shape = shape
            )
            .border(
                width = if (option.selected) 0.sdp else 1.sdp,
                color = if (option.selected) Color.Transparent else Color(0xFFE5E7EB),
                shape = shape
            )
            .then(onClick?.let { Modifier.clickable(onClick = it) } ?: Modifier)
            .padding(horizontal = 12.sdp, vertical = 14.sdp),
        contentAlignment = Alignment.Center
    ) {
        // The text is given a 24.ssp preferred size and an 18.sspAtLeast(8f) floor through
        // minFontSize.
        CoreEqualWidthSelectionText(
            text = option.label,
            color = if (option.selected) {
                Color.White
            } else {
                Color(0xFF333333)
            },
            fontSize = 24.ssp,
            minFontSize = 18.sspAtLeast(8f),
            fontWeight = FontWeight.Medium,
        )
    }
}

@Preview
@Composable
private fun SettingChipItemPreview() {
    OrderSystemTheme {
        Row(modifier = Modifier.padding(16.sdp)) {
            // With no onClick, the chip gets an empty Modifier in place of clickable and does not
            // respond to taps.
            SettingChipItem(
                option = SettingOptionUiState(
                    optionKey = SettingOptionKey.ORDER_SOURCE_ALL,
                    selected = true,
                    label = "重庆",
                ),
            )
            // The spacer is square, but inside the Row only its 12.sdp width separates the two
            // chips.
            Spacer(modifier = Modifier.size(12.sdp))
            // The second chip shows the unselected style next to the selected one above it.
            SettingChipItem(
                option = SettingOptionUiState(
                    optionKey = SettingOptionKey.ORDER_SOURCE_KIOSK,
                    selected = false,
                    label = "冲印机",
                ),
            )
        }
    }
}
