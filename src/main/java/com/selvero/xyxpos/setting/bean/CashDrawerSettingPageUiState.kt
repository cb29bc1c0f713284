package com.selvero.xyxpos.setting.bean

/**
 * 钱箱设置页面状态。
 */
data class CashDrawerSettingPageUiState(
    val title: String,
    val rows: List<SettingRowUiState>,
)
