/*
 * Draws a white rounded panel with a heading and one card per display mode. In portrait windows
 * the cards are stacked; otherwise they sit side by side at equal width and height. Clicking a
 * card passes that mode's optionKey to onModeClick. The panel keeps no state of its own, so the
 * cards show whatever mode list the caller supplies.
 */
package com.selvero.xyxpos.setting.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.setting.R
import com.selvero.xyxpos.setting.bean.SettingDisplayModeUiState
import com.selvero.xyxpos.setting.bean.SettingScreenConfig

/**
 * Both layout branches build each card the same way and differ only in the modifier. If modes is
 * empty, only the heading is drawn.
 */
@Composable
fun SettingCustomerDisplayModePanel(
    modes: List<SettingDisplayModeUiState>,
    onModeClick: (SettingScreenConfig) -> Unit,
    modifier: Modifier = Modifier
) {
    // Padding comes after background, so the 40 sdp inset falls inside the white rounded area
    // rather than around it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(sdp(10)))
            .padding(sdp(40)),
        verticalArrangement = Arrangement.spacedBy(sdp(24))
    ) {
        Text(
            text = stringResource(R.string.setting_ui_display_mode),
            color = Color(0xFF0A0A0A),
            fontSize = ssp(28),
            fontWeight = FontWeight.Medium,
            lineHeight = ssp(42)
        )
        // The layout is chosen from isPortraitWindow each time this composes.
        if (isPortraitWindow()) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(sdp(16)),
                horizontalAlignment = Alignment.Start
            ) {
                // Each card takes the full panel width, with 16 sdp between cards.
                modes.forEach { mode ->
                    SettingDisplayModeCardItem(
                        mode = mode,
                        onClick = { onModeClick(mode.optionKey) },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        } else {
            // With IntrinsicSize.Min on the row and fillMaxHeight on each card, the row is as tall
            // as its tallest card and every card stretches to match.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(sdp(24)),
                verticalAlignment = Alignment.Top
            ) {
                // weight(1f) gives each card an equal share of the width left after spacing. For
                // example, three modes split the row width minus 2 × 24 sdp into thirds.
                modes.forEach { mode ->
                    SettingDisplayModeCardItem(
                        mode = mode,
                        onClick = { onModeClick(mode.optionKey) },
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                    )
                }
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun SettingCustomerDisplayModePanelPreview() {
    // The card is wrapped in the app theme so it is drawn with the same theme styling as in the
    // app.
    OrderSystemTheme {
        // This preview renders one selected card.
        SettingDisplayModeCardItem(
            mode = SettingDisplayModeUiState(
                optionKey = SettingScreenConfig.CUSTOMER_DISPLAY_COMBINED_CONTENT,
                title = stringResource(com.selvero.xyxpos.setting.R.string.setting_items_order),
                description = stringResource(com.selvero.xyxpos.setting.R.string.setting_suitable_for_large_size_guest_display_screens),
                selected = true
            ),
            onClick = {}
        )
    }
}
