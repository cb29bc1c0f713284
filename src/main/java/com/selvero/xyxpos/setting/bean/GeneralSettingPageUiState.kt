package com.selvero.xyxpos.setting.bean

/**
 * 通用设置页 UI 数据。
 */
data class GeneralSettingPageUiState(
    val title: String,
    val showBackgroundSettings: Boolean,
    val topRows: List<SettingRowUiState>,
    val fontSizeGroup: SettingOptionGroupUiState,
    val cardBackgroundGroup: SettingOptionGroupUiState,
    val middleRows: List<SettingRowUiState>,
    val actionRows: List<SettingRowUiState>
)
