package com.selvero.xyxpos.setting.bean

/**
 * 客户端页面状态。
 */
data class DeviceListSettingPageUiState(
    val title: String,
    val groups: List<SettingDeviceGroupUiState>,
    val contentReady: Boolean = true,
    val loadErrorMessage: String? = null,
)
