/*
 * Holds what one setting row shows and triggers; by default it is enabled, NORMAL in tone and
 * without chevron, and switchChecked and rowAction are null.
 */
package com.selvero.xyxpos.setting.bean

data class SettingRowUiState(
    val title: String,
    val subtitle: String? = null,
    val valueText: String? = null,
    val statusText: String? = null,
    val statusTone: SettingStatusTone = SettingStatusTone.NORMAL,
    val actionText: String? = null,
    val showChevron: Boolean = false,
    val enabled: Boolean = true,
    val titleHighlighted: Boolean = false,
    val switchChecked: Boolean? = null,
    val rowAction: SettingRowAction? = null
)
