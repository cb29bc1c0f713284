/*
 * Renders one device from a SelfStoreDeviceUiState as a rounded card: a header row with the name
 * and badges, a row of two labelled value tiles, and a status row for the system service. The
 * private helpers SelfDeviceValue and SelfDeviceBadge hold the tile and pill styling, so the card
 * only passes them text and colors. Every value shown comes from the device argument, and nothing
 * is remembered or changed here, so the card recomposes purely from that argument. All sizes go
 * through sdp and ssp.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.selforder.R
import com.selvero.xyxpos.selforder.bean.SelfStoreDeviceUiState

@Composable
fun SelfStoreDeviceCard(device: SelfStoreDeviceUiState) {
    // The background depends on isCurrentDevice, so the current device's card has a different tint
    // from the other cards.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(sdp(14)),
        color = if (device.isCurrentDevice) Color(0xFFFFF4EA) else Color(0xFFF8F8F8)
    ) {
        Column(
            modifier = Modifier.padding(sdp(16)),
            verticalArrangement = Arrangement.spacedBy(sdp(12))
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(sdp(10)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the name all the width the badges leave, so the badges keep
                // their natural size and a long name wraps to at most two lines instead of pushing
                // them out of the row.
                Text(
                    text = device.name,
                    modifier = Modifier.weight(1f),
                    color = SelfSettingTextColor,
                    fontSize = ssp(16),
                    fontWeight = FontWeight.Bold,
                    maxLines = 2
                )
                // The current-device badge appears only for the current device and sits before the
                // role badge, which is shown for every device.
                if (device.isCurrentDevice) {
                    SelfDeviceBadge(
                        text = stringResource(R.string.self_current_device),
                        backgroundColor = SelfSettingAccentColor,
                        textColor = Color.White
                    )
                }
                SelfDeviceBadge(
                    text = device.roleText,
                    backgroundColor = Color(0xFFFFE7D2),
                    textColor = SelfSettingAccentColor
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(sdp(10)),
                verticalAlignment = Alignment.Top
            ) {
                // Both tiles take weight(1f), so they split the row evenly whatever their text
                // length. Top alignment keeps them level when only one of them wraps to two lines.
                SelfDeviceValue(
                    label = stringResource(R.string.self_device_type),
                    value = device.deviceTypeText,
                    modifier = Modifier.weight(1f)
                )
                SelfDeviceValue(
                    label = stringResource(R.string.self_device_number),
                    value = device.serialNumber,
                    modifier = Modifier.weight(1f)
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // online is nullable, and the dot is drawn only when it is true or false. For null
                // the dot is left out, but the label keeps its start padding.
                device.online?.let { online ->
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(sdp(4)))
                            .background(if (online) Color(0xFF22A06B) else Color(0xFFD92D20))
                            .padding(sdp(4))
                    )
                }
                Text(
                    text = stringResource(R.string.self_system_service),
                    modifier = Modifier.padding(start = sdp(8)),
                    color = SelfSettingSecondaryTextColor,
                    fontSize = ssp(12)
                )
                Text(
                    text = when (device.online) {
                        true -> stringResource(R.string.self_online)
                        false -> stringResource(R.string.self_offline)
                        null -> stringResource(com.selvero.xyxpos.core.R.string.core_common_not_configured)
                    },
                    modifier = Modifier.padding(start = sdp(6)),
                    color = SelfSettingTextColor,
                    fontSize = ssp(12),
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

@Composable
private fun SelfDeviceValue(
    label: String,
    value: String,
    modifier: Modifier = Modifier
) {
    // clip comes before background so the translucent white fill follows the rounded corners.
    // padding comes last so the spacing lies inside the fill.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(sdp(10)))
            .background(Color.White.copy(alpha = 0.72f))
            .padding(horizontal = sdp(12), vertical = sdp(10)),
        verticalArrangement = Arrangement.spacedBy(sdp(3))
    ) {
        Text(
            text = label,
            color = SelfSettingSecondaryTextColor,
            fontSize = ssp(11)
        )
        Text(
            text = value,
            color = SelfSettingTextColor,
            fontSize = ssp(13),
            fontWeight = FontWeight.SemiBold,
            maxLines = 2
        )
    }
}

@Composable
private fun SelfDeviceBadge(
    text: String,
    backgroundColor: Color,
    textColor: Color
) {
    // The same clip, background and padding order shapes the badge. Corner radius 14 on short
    // one-line text gives a pill, and maxLines 1 keeps each badge to a single line.
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(sdp(14)))
            .background(backgroundColor)
            .padding(horizontal = sdp(9), vertical = sdp(5)),
        color = textColor,
        fontSize = ssp(11),
        fontWeight = FontWeight.Bold,
        maxLines = 1
    )
}
