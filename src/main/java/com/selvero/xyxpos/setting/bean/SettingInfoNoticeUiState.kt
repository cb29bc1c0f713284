/*
 * A titled notice whose body is a list of text lines.
 */
package com.selvero.xyxpos.setting.bean

data class SettingInfoNoticeUiState(
    val title: String,
    val lines: List<String>,
)
