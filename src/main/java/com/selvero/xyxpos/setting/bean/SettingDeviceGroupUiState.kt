/*
 * A titled, keyed list of device cards; the three optional texts default to null.
 */
package com.selvero.xyxpos.setting.bean

data class SettingDeviceGroupUiState(
    val groupKey: SettingDeviceGroupKey,
    val title: String,
    val description: String? = null,
    val actionText: String? = null,
    val devices: List<SettingDeviceCardUiState>,
    val emptyText: String? = null
)
