package com.selvero.xyxpos.setting.bean

/**
 * 经营设置页面状态。
 */
data class BusinessSettingPageUiState(
    val title: String,
    val basicGroupTitle: String,
    val basicRows: List<SettingRowUiState>,
    val orderGroupTitle: String,
    val showOrderingSettings: Boolean = true,
    val areaRow: SettingRowUiState,
    val sourceGroup: SettingOptionGroupUiState,
    val tableRangeGroup: SettingOptionGroupUiState,
    val showTableRangeGroup: Boolean = true,
    val voicePromptRow: SettingRowUiState,
    val syncGroupTitle: String,
    val syncRow: SettingRowUiState,
    val dataResetGroupTitle: String,
    val dataResetRow: SettingRowUiState,
    val tableResetRow: SettingRowUiState,
    val showDataResetAction: Boolean = false,
)
