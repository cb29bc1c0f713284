/*
 * UI state for the About settings page: a title and its rows.
 */
package com.selvero.xyxpos.setting.bean

data class AboutSettingPageUiState(
    val title: String,
    val rows: List<SettingRowUiState>,
)
