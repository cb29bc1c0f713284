/*
 * Renders one peer device in the device-assignment list as a rounded card, with its name, type and
 * role, serial and address stacked on the left and an optional host action on the right. All
 * content comes from a DeviceAssignmentPeerUiState, and the card holds no state of its own. Its
 * only output is onAssignMasterClick, which receives the peer's sn when the action button is
 * pressed. The caller's enabled flag is the only outside control over whether that button accepts
 * clicks.
 */
package com.selvero.xyxpos.ordersystem.device

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.button.CoreButtonDefaults
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.ordersystem.R

/**
 * The modifier is applied to the outer Surface before fillMaxWidth, so callers can add spacing or
 * constraints around the whole card.
 */
@Composable
fun DeviceAssignmentPeerCard(
    uiState: DeviceAssignmentPeerUiState,
    enabled: Boolean,
    onAssignMasterClick: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // A master peer gets a warm opaque tint and every other peer gets near-opaque white, so the
    // current master stands out in the list.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.sdp()),
        color = if (uiState.isMaster) Color(0xFFFFF4E7) else Color.White.copy(alpha = 0.96f),
        tonalElevation = 0.sdp()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 22.sdp(), vertical = 18.sdp()),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column all the width left after the button column, so long
            // text does not push the button off the card.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.sdp())
            ) {
                Text(
                    text = uiState.displayName,
                    fontSize = 20.ssp(),
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF2F241F)
                )
                // Joins type and role with a dash, e.g. SUB_SCREEN and MASTER give "SUB_SCREEN -
                // MASTER".
                Text(
                    text = "${uiState.deviceTypeText} - ${uiState.roleText}",
                    fontSize = 15.sspAtLeast(8f),
                    color = Color(0xFF8A6B58)
                )
                Text(
                    text = uiState.sn,
                    fontSize = 15.sspAtLeast(8f),
                    color = Color(0xFF5E4C43)
                )
                Text(
                    text = uiState.addressText,
                    fontSize = 15.sspAtLeast(8f),
                    color = Color(0xFF5E4C43)
                )
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(8.sdp()),
                horizontalAlignment = Alignment.End
            ) {
                // When canSetAsMaster is false the right column stays empty and the card only
                // shows information.
                if (uiState.canSetAsMaster) {
                    // A click reports the peer's sn rather than its display name. The button
                    // accepts clicks only while the caller's enabled flag and canSetAsMaster are
                    // both true.
                    OutlinedButton(
                        onClick = { onAssignMasterClick(uiState.sn) },
                        modifier = Modifier,
                        enabled = enabled && uiState.canSetAsMaster,
                        contentPadding = CoreButtonDefaults.contentPadding()
                    ) {
                        // A peer that is already master shows the current-host label instead of
                        // the set-as-host prompt, but the button is still shown.
                        Text(
                            if (uiState.isMaster) {
                                stringResource(R.string.app_current_host)
                            } else {
                                stringResource(R.string.app_set_as_host)
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * This preview uses a master peer with canSetAsMaster false, so it shows the tinted card with no
 * button.
 */
@Preview(showBackground = true, name = "DeviceAssignmentPeerCard")
@Composable
private fun DeviceAssignmentPeerCardPreview() {
    OrderSystemTheme {
        DeviceAssignmentPeerCard(
            uiState = DeviceAssignmentPeerUiState(
                sn = "SUB-001",
                deviceTypeText = "SUB_SCREEN",
                roleText = "MASTER",
                addressText = "192.168.50.81",
                canSetAsMaster = false,
                isMaster = true,
                displayName = "Counter Screen"
            ),
            enabled = true,
            onAssignMasterClick = {}
        )
    }
}
