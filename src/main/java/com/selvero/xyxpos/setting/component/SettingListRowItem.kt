/*
 * Renders one white, rounded settings row with an optional leading slot, a title and subtitle
 * column that takes the spare width, and a trailing area. SettingListRowItem handles layout and
 * clicks. Unless the caller supplies its own trailing content, it passes the row state to
 * SettingRowTrailing, which picks one of three trailing forms. SettingSwitchIndicator draws a
 * switch that cannot be tapped on its own, and the tone extension maps each status tone to a dot
 * color. The enabled flag affects every part: it gates clicks, greys out text and hides the
 * chevron.
 */
package com.selvero.xyxpos.setting.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.setting.R
import com.selvero.xyxpos.setting.bean.SettingRowUiState
import com.selvero.xyxpos.setting.bean.SettingStatusTone

@Composable
fun SettingListRowItem(
    state: SettingRowUiState,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null
) {
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (onClick != null && state.enabled) {
                    Modifier.clickable(onClick = onClick)
                } else {
                    Modifier
                }
            ),
        shape = RoundedCornerShape(10.sdp()),
        color = Color.White
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 108.sdp())
                .padding(horizontal = 40.sdp(), vertical = 24.sdp()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(20.sdp())
        ) {
            // When leading is null nothing is emitted, so the 20-unit spacing is not added and the
            // column starts at the padding edge.
            leading?.invoke()
            // The weight lets the title column take only the width left after the leading and
            // trailing content are measured, so long titles wrap instead of pushing the trailing
            // content out of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.sdp())
            ) {
                Text(
                    text = state.title,
                    color = when {
                        // Disabled is checked first, so a highlighted title in a disabled row
                        // still shows grey.
                        !state.enabled -> DisabledRowTextColor
                        state.titleHighlighted -> Color(0xFFFF5C00)
                        else -> Color.Black
                    },
                    fontSize = 28.ssp(),
                    fontWeight = FontWeight.Medium
                )
                // A null, empty or whitespace-only subtitle emits no Text, so the column's 8-unit
                // spacing is not spent on an empty line.
                state.subtitle
                    ?.takeIf(String::isNotBlank)
                    ?.let { subtitle ->
                        Text(
                            text = subtitle,
                            color = if (state.enabled) Color(0xFF9CA3AF) else DisabledRowTextColor,
                            fontSize = 20.ssp()
                        )
                    }
            }
            // Supplied trailing content replaces the whole default area, including the switch,
            // status and chevron, and gets no width cap.
            if (trailing != null) {
                trailing()
            } else {
                SettingRowTrailing(
                    state = state,
                    modifier = Modifier.widthIn(max = 520.sdp())
                )
            }
        }
    }
}

@Composable
private fun SettingRowTrailing(
    state: SettingRowUiState,
    modifier: Modifier = Modifier
) {
    // A switch wins over status text, which wins over value/action/chevron.
    when {
        // A non-null switchChecked is shown even when status or value text are also set. Enabled
        // is not checked here, so a disabled row keeps the checked color.
        state.switchChecked != null -> {
            SettingSwitchIndicator(
                checked = state.switchChecked,
                modifier = modifier
            )
        }

        // Blank status text falls through to the value branch rather than showing a lone tone dot.
        !state.statusText.isNullOrBlank() -> {
            Row(
                modifier = modifier,
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.sdp())
            ) {
                Box(
                    modifier = Modifier
                        .size(12.sdp())
                        .background(state.statusTone.color(), CircleShape)
                )
                // The text shrinks from 28 toward 18 to fit inside the 520-unit cap.
                CoreAutoSizeText(
                    text = state.statusText,
                    color = Color(0xFF333333),
                    maxFontSize = 28.ssp(),
                    minFontSize = 18.ssp()
                )
            }
        }

        else -> {
            Row(
                modifier = modifier,
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.sdp())
            ) {
                if (!state.valueText.isNullOrBlank()) {
                    CoreAutoSizeText(
                        text = state.valueText,
                        color = if (state.enabled) Color(0xFF333333) else DisabledRowTextColor,
                        maxFontSize = 28.ssp(),
                        minFontSize = 16.ssp()
                    )
                }
                // Value and action text can appear side by side, with the action in the accent
                // color.
                if (!state.actionText.isNullOrBlank()) {
                    CoreAutoSizeText(
                        text = state.actionText,
                        color = if (state.enabled) Color(0xFFFF5C00) else DisabledRowTextColor,
                        maxFontSize = 22.ssp(),
                        minFontSize = 16.sspAtLeast(8f),
                        fontWeight = FontWeight.Medium
                    )
                }
                // The chevron is hidden for disabled rows even when showChevron is true. With no
                // value, action or chevron, this Row is empty.
                if (state.showChevron && state.enabled) {
                    Image(
                        painter = painterResource(R.drawable.ic_setting_chevron_right),
                        contentDescription = null,
                        modifier = Modifier.size(32.sdp()),
                        contentScale = ContentScale.Fit
                    )
                }
            }
        }
    }
}

@Composable
private fun SettingSwitchIndicator(
    checked: Boolean,
    modifier: Modifier = Modifier
) {
    // The track is 84 by 48 with 4-unit padding, leaving a 76 by 40 inner box. The 40-unit thumb,
    // aligned to the start or the end, therefore moves 36 units between states. The 100-unit
    // corner radius exceeds half the height, which gives full pill ends.
    Box(
        modifier = modifier
            .width(84.sdp())
            .height(48.sdp())
            .background(
                color = if (checked) Color(0xFFFF5C00) else Color(0xFFE5E7EB),
                shape = RoundedCornerShape(100.sdp())
            )
            .padding(horizontal = 4.sdp(), vertical = 4.sdp())
    ) {
        Box(
            modifier = Modifier
                .align(if (checked) Alignment.CenterEnd else Alignment.CenterStart)
                .size(40.sdp())
                .background(Color.White, CircleShape)
        )
    }
}

/**
 * The when has no else branch, so adding a new tone fails to compile until it is given a color
 * here.
 */
private fun SettingStatusTone.color(): Color {
    return when (this) {
        SettingStatusTone.NORMAL -> Color(0xFF9CA3AF)
        SettingStatusTone.SUCCESS -> Color(0xFF22C55E)
        SettingStatusTone.WARNING -> Color(0xFFF97316)
    }
}

/**
 * This is the same grey used for the NORMAL tone and for the enabled subtitle, so disabled text
 * matches those.
 */
private val DisabledRowTextColor = Color(0xFF9CA3AF)

/**
 * The preview exercises the status branch with a SUCCESS dot in a clickable row.
 */
@Preview(showBackground = true, showSystemUi = true)
@Composable
private fun SettingListRowItemPreview() {
    OrderSystemTheme {
        SettingListRowItem(
            state = SettingRowUiState(
                title = "tv_status_label",
                statusText = "tv_status_success",
                statusTone = SettingStatusTone.SUCCESS
            ),
            onClick = {}
        )
    }
}
