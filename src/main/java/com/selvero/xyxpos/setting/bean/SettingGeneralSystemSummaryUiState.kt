/*
 * Holds display-ready text for the general system summary, alongside device details. Device type,
 * host flag and service-online flag are nullable and default to null. The text fields default to
 * empty, except the network environment, which shows "--".
 */
package com.selvero.xyxpos.setting.bean

import com.selvero.xyxpos.core.data.device.BackendDeviceType

/**
 * supportsBackgroundSettings stays false while deviceTypeResolved is false, even if deviceType is
 * already CASHIER.
 */
data class SettingGeneralSystemSummaryUiState(
    val soundValueText: String = "",
    val brightnessValueText: String = "",
    val networkValueText: String = "",
    val networkEnvironmentValueText: String = "--",
    val languageValueText: String = "",
    val deviceType: BackendDeviceType? = null,
    val deviceTypeResolved: Boolean = false,
    val isHost: Boolean? = null,
    val deviceTypeText: String = "",
    val deviceNameText: String = "",
    val deviceServiceStatusText: String = "",
    val deviceServiceOnline: Boolean? = null,
) {
    /**
     * 仅在设备类型已解析且为收银机时支持背景设置。
     */
    internal val supportsBackgroundSettings: Boolean
        get() = deviceTypeResolved && deviceType == BackendDeviceType.CASHIER
}
