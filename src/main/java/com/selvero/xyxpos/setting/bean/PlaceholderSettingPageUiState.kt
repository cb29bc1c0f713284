package com.selvero.xyxpos.setting.bean

/**
 * 占位设置页 UI 数据。
 */
data class PlaceholderSettingPageUiState(
    val title: String,
    val description: String
)
