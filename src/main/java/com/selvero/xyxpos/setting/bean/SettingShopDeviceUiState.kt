/*
 * Holds display text and flags for one shop device row; only the seven text and in-use fields are
 * required, the rest default to null, empty or false.
 */
package com.selvero.xyxpos.setting.bean

data class SettingShopDeviceUiState(
    val name: String,
    val snText: String,
    val ipText: String,
    val usageText: String,
    val inUse: Boolean,
    val deviceTypeText: String,
    val roleText: String,
    val deviceId: Long? = null,
    val sn: String = "",
    val deviceTypeCode: String = "",
    val isHost: Boolean = false,
    val isCurrentDevice: Boolean = false,
    val canSetMaster: Boolean = false,
    val showSetMaster: Boolean = false,
    val unbindPending: Boolean = false,
    val appVersion: String = ""
)
