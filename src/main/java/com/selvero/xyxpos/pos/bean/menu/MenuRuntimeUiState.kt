package com.selvero.xyxpos.pos.bean.menu

/**
 * 主菜单运行时信息 UI 状态
 */
data class MenuRuntimeUiState(
    val loaded: Boolean = false,
    val waiterDevice: Boolean = false,
    val buildInfoText: String = "V--",
    val deviceTypeText: String = "",
    val ipAddress: String = "--"
)
