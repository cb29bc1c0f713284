/*
 * Loading and failure flags plus the device list, defaulting to idle, not failed and empty.
 */
package com.selvero.xyxpos.selforder.bean

data class SelfDeviceSettingsUiState(
    val loading: Boolean = false,
    val loadFailed: Boolean = false,
    val devices: List<SelfStoreDeviceUiState> = emptyList()
)
