/*
 * Renders one device entry of a settings list as a white rounded card. The name and description
 * take the left side, a colored status pill sits in the middle, and an optional switch plus a
 * "details" label sit on the right. Everything shown comes from the passed
 * SettingDeviceCardUiState, and the card keeps no state of its own. So the switch and status only
 * change when the caller passes a new state, for example after onCheckedChange fires.
 */
package com.selvero.xyxpos.setting.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.setting.R
import com.selvero.xyxpos.setting.bean.SettingDeviceCardUiState
import com.selvero.xyxpos.setting.bean.SettingStatusTone

@Composable
fun SettingDeviceCardItem(
    device: SettingDeviceCardUiState,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    onCheckedChange: ((Boolean) -> Unit)? = null,
) {
    // The clickable modifier is appended only when onClick is non-null, so a card without a
    // handler gets no ripple or click semantics at all.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (onClick != null) {
                    // onClick is smart-cast to non-null here because it is a read-only parameter
                    // checked on the line above.
                    Modifier.clickable { onClick.invoke() }
                } else {
                    Modifier
                }
            ),
        shape = RoundedCornerShape(10.sdp),
        color = Color.White,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 40.sdp, vertical = 24.sdp),
            horizontalArrangement = Arrangement.spacedBy(24.sdp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column whatever width remains after the pill and the
            // trailing row. Those two are capped with widthIn, so the name and description absorb
            // any shortage of space.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(12.sdp),
            ) {
                Text(
                    text = device.name,
                    fontSize = 28.ssp,
                    fontWeight = FontWeight.Medium,
                    color = Color.Black,
                )
                Text(
                    text = device.description,
                    fontSize = 20.ssp,
                    color = Color(0xFF6B7280),
                )
            }
            // The pill is capped at 220.sdp wide and is at least 36.sdp tall. Its text is given an
            // 18 to 13 ssp size range instead of being allowed to widen the pill.
            Box(
                modifier = Modifier
                    .widthIn(max = 220.sdp)
                    .heightIn(min = 36.sdp)
                    .background(
                        color = if (device.statusTone == SettingStatusTone.SUCCESS) {
                            Color(0xFFE8FFF1)
                        } else {
                            Color(0xFFFFF1E8)
                        },
                        shape = RoundedCornerShape(100.sdp),
                    )
                    .padding(horizontal = 14.sdp),
                contentAlignment = Alignment.Center,
            ) {
                CoreAutoSizeText(
                    text = device.statusText,
                    color = if (device.statusTone == SettingStatusTone.SUCCESS) {
                        Color(0xFF1A9E4A)
                    } else {
                        Color(0xFFF6A016)
                    },
                    fontWeight = FontWeight.Medium,
                    maxFontSize = 18.ssp,
                    minFontSize = 13.ssp,
                    style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                )
            }
            Row(
                modifier = Modifier.widthIn(max = 300.sdp),
                horizontalArrangement = Arrangement.spacedBy(20.sdp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The switch is only composed when showEnabledSwitch is true. Its checked value is
                // device.enabled, and onCheckedChange may be null.
                if (device.showEnabledSwitch) {
                    SettingToggleSwitch(
                        checked = device.enabled,
                        onCheckedChange = onCheckedChange,
                    )
                }
                // This label has no click handler of its own. Taps on it reach the card's onClick
                // when one was supplied.
                CoreAutoSizeText(
                    text = stringResource(R.string.setting_ui_details),
                    color = Color(0xFFFF5C00),
                    fontWeight = FontWeight.Medium,
                    maxFontSize = 22.ssp,
                    minFontSize = 16.sspAtLeast(8f),
                )
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun SettingDeviceCardItemPreview() {
    OrderSystemTheme {
        // The preview passes no onClick or onCheckedChange, so the sample card is not clickable.
        // Fields such as showEnabledSwitch keep their defaults.
        SettingDeviceCardItem(
            device = SettingDeviceCardUiState(
                deviceId = 1L,
                name = "自助打印机",
                description = "自助点餐标签打印",
                statusText = "已连接正常",
                statusTone = SettingStatusTone.SUCCESS,
                enabled = true,
            ),
        )
    }
}
