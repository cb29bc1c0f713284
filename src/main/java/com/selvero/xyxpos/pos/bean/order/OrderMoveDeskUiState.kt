package com.selvero.xyxpos.pos.bean.order

/**
 * 换台桌台状态，包含桌台名称和区域名称。
 */
data class OrderMoveDeskUiState(
    val deskId: Long,
    val name: String,
    val areaName: String
)
