/*
 * Per-device card values keyed by deviceId; only showEnabledSwitch has a default, false.
 */
package com.selvero.xyxpos.setting.bean

data class SettingDeviceCardUiState(
    val deviceId: Long,
    val name: String,
    val showEnabledSwitch: Boolean = false,
    val enabled: Boolean,
    val statusText: String,
    val statusTone: SettingStatusTone,
    val description: String
)
