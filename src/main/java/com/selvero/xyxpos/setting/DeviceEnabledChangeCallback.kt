/*
 * Binds one device card state into a Boolean callback, so a switch change reports that card
 * together with the new enabled value.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.setting.bean.SettingDeviceCardUiState

internal class DeviceEnabledChangeCallback(
    private val onDeviceEnabledChange: (SettingDeviceCardUiState, Boolean) -> Unit,
    private val device: SettingDeviceCardUiState
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        onDeviceEnabledChange(device, enabled)
    }
}
