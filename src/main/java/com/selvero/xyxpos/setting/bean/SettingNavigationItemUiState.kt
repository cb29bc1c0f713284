/*
 * A navigation entry pairing a section with its title and drawable icon resource.
 */
package com.selvero.xyxpos.setting.bean

import androidx.annotation.DrawableRes

data class SettingNavigationItemUiState(
    val section: SettingSection,
    val title: String,
    @DrawableRes val iconRes: Int,
)
