/*
 * Bundles a titled option group with its row limit and an optional group-wide action.
 */
package com.selvero.xyxpos.setting.bean

data class SettingOptionGroupUiState(
    val title: String,
    val description: String? = null,
    val options: List<SettingOptionUiState>,
    val maxPerRow: Int,
    val groupAction: SettingRowAction? = null
)
