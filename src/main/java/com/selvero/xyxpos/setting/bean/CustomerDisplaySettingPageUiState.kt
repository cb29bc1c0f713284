package com.selvero.xyxpos.setting.bean

/**
 * 顾客屏页面状态。
 */
data class CustomerDisplaySettingPageUiState(
    val title: String,
    val displayModes: List<SettingDisplayModeUiState>,
    val notice: SettingInfoNoticeUiState,
)
