/*
 * Holds device and version text fields, each defaulting to "--" until a real value is supplied.
 */
package com.selvero.xyxpos.setting.bean

data class SettingAboutDeviceInfoUiState(
    val model: String = "--",
    val serialNumber: String = "--",
    val wlanMacAddress: String = "--",
    val bluetoothMacAddress: String = "--",
    val ipAddress: String = "--",
    val appVersion: String = "--",
    val firmwareVersion: String = "--"
)
