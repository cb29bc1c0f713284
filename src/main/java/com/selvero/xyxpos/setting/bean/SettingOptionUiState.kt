/*
 * Pairs an option key with its label and a selected flag, false by default.
 */
package com.selvero.xyxpos.setting.bean

data class SettingOptionUiState(
    val optionKey: SettingOptionKey,
    val label: String,
    val selected: Boolean = false
)
