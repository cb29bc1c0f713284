package com.selvero.xyxpos.setting.bean

/**
 * KDS 设置页 UI 数据。
 */
data class KdsSettingPageUiState(
    val title: String,
    val timeoutGroupTitle: String,
    val timeoutGroupDescription: String,
    val aboutToTimeoutRow: SettingRowUiState,
    val timeoutRow: SettingRowUiState,
    val seriousTimeoutRow: SettingRowUiState,
    val stationGroupTitle: String,
    val workModeRow: SettingRowUiState,
    val stationRow: SettingRowUiState,
    val voicePromptRow: SettingRowUiState,
    val mergeSameDishRow: SettingRowUiState,
    val orderTimeRangeRow: SettingRowUiState,
    val stallBindingRow: SettingRowUiState,
    val localSoldOutRow: SettingRowUiState
)
