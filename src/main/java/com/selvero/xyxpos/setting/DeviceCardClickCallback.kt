/*
 * Binds one device card state to a click handler, so the no-argument invoke passes that same card
 * to it.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.setting.bean.SettingDeviceCardUiState

internal class DeviceCardClickCallback(
    private val onDeviceCardClick: (SettingDeviceCardUiState) -> Unit,
    private val device: SettingDeviceCardUiState
) : () -> Unit {
    override fun invoke() {
        onDeviceCardClick(device)
    }
}
