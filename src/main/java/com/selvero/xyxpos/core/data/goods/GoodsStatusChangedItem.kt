package com.selvero.xyxpos.core.data.goods

/**
 * 远端状态变化项做防腐后进入应用内部的统一模型。
 */
data class GoodsStatusChangedItem(
    val targetType: GoodsStatusTargetType,
    val targetId: Long,
    val enabled: Boolean,
)
