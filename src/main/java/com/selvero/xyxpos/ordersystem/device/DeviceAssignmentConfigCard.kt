/*
 * Renders a stateless settings card for assigning a device: a type picker, an editable display
 * name, a read-only value from the UI state, connection chips, a LAN address line and a broadcast
 * port field. Every shown value is read from DeviceAssignmentUiState, and every edit is only
 * reported through a callback, so the caller owns the state and must pass an updated uiState back
 * before the screen changes. The type chips come from a list built once when the file loads. A
 * private pill-shaped chip composable draws every selectable option, and a preview renders the
 * card with sample state.
 */
package com.selvero.xyxpos.ordersystem.device

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.device.coreDevicePurposeOptions
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreManagedOutlinedTextField
import com.selvero.xyxpos.ordersystem.R
import com.selvero.xyxpos.sync.model.SyncDeviceType

// Device purposes that have a matching sync device type
private val assignmentDeviceTypes = coreDevicePurposeOptions.mapNotNull { option ->
    option.backendCode.toSyncDeviceTypeOrNull()
}

/**
 * The text fields are controlled. Typing calls onDisplayNameChange or onLanBroadcastPortChange,
 * but the field keeps showing uiState's old value until the caller recomposes with a new one.
 */
@Composable
fun DeviceAssignmentConfigCard(
    uiState: DeviceAssignmentUiState,
    onDisplayNameChange: (String) -> Unit,
    onDeviceTypeChange: (SyncDeviceType) -> Unit,
    onLanBroadcastPortChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(28.sdp()),
        color = Color(0xFFF8ECDD),
        tonalElevation = 0.sdp(),
    ) {
        Column(
            modifier = Modifier.padding(24.sdp()),
            verticalArrangement = Arrangement.spacedBy(18.sdp()),
        ) {
            Text(
                text = stringResource(R.string.app_activation),
                fontSize = 24.ssp(),
                fontWeight = FontWeight.Bold,
                color = Color(0xFF3D2417),
            )

            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(12.sdp()),
                verticalArrangement = Arrangement.spacedBy(10.sdp()),
            ) {
                // Draws one chip per entry of assignmentDeviceTypes, in the order of
                // coreDevicePurposeOptions. A chip is highlighted only when it equals
                // uiState.deviceType, so if that type is not in the list, no chip appears
                // selected.
                assignmentDeviceTypes.forEach { type ->
                    SelectionChip(
                        // Sub devices are labelled as kitchen terminals here
                        text = if (type == SyncDeviceType.SUB_DEVICE) {
                            stringResource(R.string.app_kitchen_terminal)
                        } else {
                            // For every other type, the string resource id returned by
                            // toDeviceTypeDisplayTextRes is resolved in the current locale.
                            type.toDeviceTypeDisplayTextRes().let { stringResource(it) }
                        },
                        selected = uiState.deviceType == type,
                        onClick = { onDeviceTypeChange(type) },
                    )
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(14.sdp())) {
                CoreManagedOutlinedTextField(
                    value = uiState.displayName,
                    onValueChange = onDisplayNameChange,
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = MaterialTheme.typography.bodyLarge.copy(
                        color = Color.Black,
                        fontSize = 18.ssp(),
                    ),
                    label = { Text(stringResource(R.string.app_device_name)) },
                    placeholder = { Text(stringResource(R.string.app_device_name)) },
                    singleLine = true,
                )

                // uiState.sn is shown as plain text only and cannot be edited from this card.
                Text(
                    text = uiState.sn,
                    fontSize = 18.ssp(),
                    color = Color.Black
                )
            }

            Column(verticalArrangement = Arrangement.spacedBy(10.sdp())) {
                Text(
                    text = stringResource(R.string.app_connection),
                    fontSize = 17.ssp(),
                    fontWeight = FontWeight.SemiBold,
                    color = Color(0xFF6E4C39),
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(12.sdp()),
                    verticalArrangement = Arrangement.spacedBy(10.sdp()),
                ) {
                    SelectionChip(
                        text = stringResource(R.string.app_cloud_connection),
                        selected = true,
                        onClick = { },
                    )
                    SelectionChip(
                        text = stringResource(R.string.app_local_connection),
                        selected = false,
                        onClick = { },
                    )
                }
            }

            // uiState.lanAddress is inserted as the format argument of the
            // app_local_address_format string resource.
            Text(
                text = stringResource(R.string.app_local_address_format, uiState.lanAddress),
                modifier = Modifier,
                fontSize = 16.ssp(),
                color = Color(0xFF7C5A45),
            )

            // The port stays a String and is passed unparsed to onLanBroadcastPortChange.
            // KeyboardType.Number only asks the input method for a numeric keyboard and does not
            // reject other characters, so any parsing or range check must happen in the caller.
            CoreManagedOutlinedTextField(
                value = uiState.lanBroadcastPort,
                onValueChange = onLanBroadcastPortChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = MaterialTheme.typography.bodyLarge.copy(
                    color = Color.Black,
                    fontSize = 18.ssp(),
                ),
                label = { Text(stringResource(R.string.app_lan_broadcast_port)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
        }
    }
}

/**
 * SelectionChip is a Text styled as a pill whose colours swap when selected. It keeps no state of
 * its own, so it stays highlighted only while the caller passes selected as true.
 */
@Composable
private fun SelectionChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Modifier order matters here. clip comes before background, so the fill is rounded. clickable
    // comes before padding, so the padded area is part of the touch target. The 999 radius is
    // clamped by RoundedCornerShape to half the chip height, which gives a full pill: a chip 40
    // high gets a radius of 20.
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(999.sdp()))
            .background(if (selected) Color(0xFFB34B1E) else Color.White.copy(alpha = 0.92f))
            .clickable(onClick = onClick)
            .padding(horizontal = 18.sdp(), vertical = 10.sdp()),
        color = if (selected) Color.White else Color(0xFF5A3727),
        fontSize = 16.ssp(),
        fontWeight = FontWeight.Medium,
    )
}

/**
 * The preview is 960 wide while the card is limited to 720.sdp, so the card's own layout is
 * visible at less than full width.
 */
@Preview(showBackground = true, widthDp = 960)
@Composable
private fun DeviceAssignmentConfigCardPreview() {
    OrderSystemTheme {
        // uiState leaves out sn and lanAddress, so the preview shows their default values from
        // DeviceAssignmentUiState. The empty callbacks mean chips and fields do not react to input
        // here.
        DeviceAssignmentConfigCard(
            uiState = DeviceAssignmentUiState(
                displayName = "POS-03",
                deviceType = SyncDeviceType.POS,
                lanBroadcastPort = "52022",
                syncStatusText = "内置设备无需激活可以直接使用；填写企业码后会绑定到当前企业。",
            ),
            onDisplayNameChange = {},
            onDeviceTypeChange = { },
            onLanBroadcastPortChange = {},
            modifier = Modifier.width(720.sdp()),
        )
    }
}
