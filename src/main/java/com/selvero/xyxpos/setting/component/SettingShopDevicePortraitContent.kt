/*
 * Renders one shop device as a vertical card: a name heading, five label/value rows and a row of
 * action buttons. Each label/value row is drawn by the private DeviceField helper. No state is
 * kept or changed here. Button clicks hand the whole device back to the caller through
 * onDeleteClick or onSetMasterClick. The caller's enabled flag must be true for either button to
 * be enabled.
 */
package com.selvero.xyxpos.setting.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.corebase.R
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.setting.R as SettingR
import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState

@Composable
fun SettingShopDevicePortraitContent(
    device: SettingShopDeviceUiState,
    enabled: Boolean,
    onSetMasterClick: (SettingShopDeviceUiState) -> Unit,
    onDeleteClick: (SettingShopDeviceUiState) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(sdp(12)),
        verticalArrangement = Arrangement.spacedBy(sdp(16)),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = device.name,
            fontSize = ssp(28),
            fontWeight = FontWeight.SemiBold,
            lineHeight = ssp(36),
        )
        DeviceField("SN", device.snText)
        // The format resource joins device type and version into one value. A blank appVersion,
        // such as "" or "  ", is shown as "--".
        DeviceField(
            stringResource(R.string.core_device_type_version),
            stringResource(
                R.string.core_device_type_version_format,
                device.deviceTypeText,
                device.appVersion.ifBlank { "--" },
            ),
        )
        DeviceField(stringResource(SettingR.string.setting_host_client), device.roleText)
        DeviceField("IP", device.ipText)
        DeviceField(stringResource(SettingR.string.setting_online_status), device.usageText)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(sdp(16)),
            verticalAlignment = Alignment.Top,
        ) {
            // Disabled when the caller passes enabled = false or an unbind for this device is
            // already pending. For example, enabled = true with unbindPending = true still gives a
            // disabled button.
            SettingShopDeviceActionButton(
                text = stringResource(SettingR.string.setting_device_unbind),
                enabled = enabled && !device.unbindPending,
                isPrimary = true,
                modifier = Modifier.weight(1f),
                onClick = { onDeleteClick(device) },
            )
            // Shown only for a non-host device with showSetMaster set. When hidden, the unbind
            // button is the only weighted child and fills the whole row. When shown, canSetMaster
            // must also hold for it to be enabled.
            if (device.showSetMaster && !device.isHost) {
                SettingShopDeviceActionButton(
                    text = stringResource(CoreR.string.core_common_make_primary),
                    enabled = enabled && device.canSetMaster,
                    modifier = Modifier.weight(1f),
                    onClick = { onSetMasterClick(device) },
                )
            }
        }
    }
}

/**
 * Splits the row width 35/65 between label and value, so labels line up in one column across all
 * fields.
 */
@Composable
private fun DeviceField(
    label: String,
    value: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(sdp(16)),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(0.35f),
            fontSize = ssp(24),
            lineHeight = ssp(32),
        )
        Text(
            text = value,
            modifier = Modifier.weight(0.65f),
            fontSize = ssp(24),
            lineHeight = ssp(32),
        )
    }
}
