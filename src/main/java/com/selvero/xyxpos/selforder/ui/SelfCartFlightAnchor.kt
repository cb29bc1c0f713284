package com.selvero.xyxpos.selforder.ui

import androidx.compose.ui.geometry.Offset

/**
 * 加购动画起点锚点。
 * @param center 起点中心坐标
 * @param coverUrl 飞入的封面图 URL
 */
internal data class SelfCartFlightAnchor(
    val center: Offset,
    val coverUrl: String?
)
