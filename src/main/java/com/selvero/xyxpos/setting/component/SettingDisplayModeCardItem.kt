/*
 * Renders one selectable display-mode option as a rounded card with a title and a description
 * taken from a SettingDisplayModeUiState. The state's selected flag chooses between two background
 * colors and two border colors. A tap is passed straight to the caller's onClick, so the caller
 * owns selection and must supply a new state to change the look. Two previews render the same
 * sample option, unselected and selected.
 */
package com.selvero.xyxpos.setting.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.setting.bean.SettingScreenConfig
import com.selvero.xyxpos.setting.bean.SettingDisplayModeUiState

/**
 * Nothing here changes mode.selected; a click only calls onClick, which defaults to a no-op but
 * still leaves the card clickable.
 */
@Composable
fun SettingDisplayModeCardItem(
    mode: SettingDisplayModeUiState,
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Modifier order matters. Background and border come before clickable, so the tap area covers
    // the whole bordered card. defaultMinSize comes before padding, so the 123 minimum height
    // includes 26 top and 26 bottom padding, which leaves at least 71 for the content.
    Column(
        modifier = modifier
            .background(
                color = if (mode.selected) Color(0xFFFFF0E5) else Color(0xFFF9FAFB),
                shape = RoundedCornerShape(sdp(10)),
            )
            .border(
                width = sdp(2),
                color = if (mode.selected) Color(0xFFFF5C00) else Color(0xFFE5E7EB),
                shape = RoundedCornerShape(sdp(10)),
            )
            .clickable(onClick = onClick)
            .defaultMinSize(minHeight = sdp(123))
            .padding(horizontal = sdp(26), vertical = sdp(26)),
        verticalArrangement = Arrangement.spacedBy(sdp(8)),
        horizontalAlignment = Alignment.Start,
    ) {
        // The title stays on one line, with its font size bounded between 24 and 20 scaled units,
        // and ends in an ellipsis if it still overflows.
        CoreAutoSizeText(
            text = mode.title,
            color = Color(0xFF0A0A0A),
            maxFontSize = ssp(24),
            minFontSize = ssp(20),
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = TextStyle(
                lineHeight = ssp(36)
            )
        )
        // The description has no line limit, so it wraps and can grow the card past the minimum
        // height.
        Text(
            text = mode.description,
            color = Color(0xFF666666),
            fontSize = ssp(18),
            lineHeight = ssp(27),
        )
    }
}

@Preview(
    name = "Image Reco Card Item - Unselected",
    showBackground = true,
    widthDp = 380,
    heightDp = 140,
)
@Composable
private fun SettingDisplayModeCardItemPreview() {
    OrderSystemTheme {
        // The modifier gives the card a fixed size, so the preview shows the card at that size
        // regardless of its minimum height. This preview and the next differ only in selected,
        // which lets the two color sets be compared.
        SettingDisplayModeCardItem(
            mode = SettingDisplayModeUiState(
                optionKey = SettingScreenConfig.CUSTOMER_DISPLAY_COMBINED_CONTENT,
                title = "分类显示",
                description = "智能识别图片并提取有效信息",
                selected = false,
            ),
            modifier = Modifier.size(width = sdp(380), height = sdp(140)),
        )
    }
}

@Preview(
    name = "Image Reco Card Item - Selected",
    showBackground = true,
    widthDp = 380,
    heightDp = 140,
)
@Composable
private fun SettingDisplayModeCardItemSelectedPreview() {
    OrderSystemTheme {
        SettingDisplayModeCardItem(
            mode = SettingDisplayModeUiState(
                optionKey = SettingScreenConfig.CUSTOMER_DISPLAY_COMBINED_CONTENT,
                title = "分类显示",
                description = "智能识别图片并提取有效信息",
                selected = true,
            ),
            modifier = Modifier.size(width = sdp(380), height = sdp(140)),
        )
    }
}
