package com.selvero.xyxpos.setting

import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState

/**
 * Ordered in-use first, then current device, then host; sortedWith is stable, so ties keep input
 * order.
 */
internal fun List<SettingShopDeviceUiState>.sortedForDevicePage(): List<SettingShopDeviceUiState> {
    return sortedWith(
        compareByDescending<SettingShopDeviceUiState> { it.inUse }
            .thenByDescending { it.isCurrentDevice }
            .thenByDescending { it.isHost },
    )
}

/**
 * Trims both values, compares case-sensitively, and never matches when either side is null or
 * blank.
 */
internal fun deviceSnMatchesExactly(first: String?, second: String?): Boolean {
    val normalizedFirst = first.orEmpty().trim()
    val normalizedSecond = second.orEmpty().trim()
    return normalizedFirst.isNotEmpty() && normalizedSecond.isNotEmpty() && normalizedFirst == normalizedSecond
}
