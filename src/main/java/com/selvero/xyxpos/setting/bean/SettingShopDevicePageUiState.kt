/*
 * Describes the shop device page as a loading flag, optional error text and a device list.
 */
package com.selvero.xyxpos.setting.bean

/**
 * With all defaults, the page is idle, error-free and empty.
 */
data class SettingShopDevicePageUiState(
    val loading: Boolean = false,
    val errorMessage: String? = null,
    val devices: List<SettingShopDeviceUiState> = emptyList()
)
