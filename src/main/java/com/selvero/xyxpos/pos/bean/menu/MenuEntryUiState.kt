package com.selvero.xyxpos.pos.bean.menu

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * 主菜单入口 UI 状态
 */
data class MenuEntryUiState(
    @param:DrawableRes val iconRes: Int,
    @param:StringRes val labelResId: Int,
    val action: MenuEntryAction,
    @param:DrawableRes val outlineIconRes: Int?,
    val gradientStart: Long,
    val gradientEnd: Long
)
