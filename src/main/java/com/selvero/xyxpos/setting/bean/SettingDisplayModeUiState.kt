package com.selvero.xyxpos.setting.bean

/**
 * 展示模式选项 UI 状态。
 */
data class SettingDisplayModeUiState(
    val optionKey: SettingScreenConfig,
    val title: String,
    val description: String,
    val selected: Boolean = false,
)
