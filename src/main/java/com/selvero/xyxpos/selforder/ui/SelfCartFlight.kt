package com.selvero.xyxpos.selforder.ui

import androidx.compose.ui.geometry.Offset

/**
 * 加购飞入事件。
 * @param anchor 起点锚点
 * @param target 终点坐标
 */
internal data class SelfCartFlight(
    val id: Long,
    val anchor: SelfCartFlightAnchor,
    val target: Offset
)
