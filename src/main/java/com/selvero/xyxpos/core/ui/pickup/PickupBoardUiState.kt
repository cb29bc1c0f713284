package com.selvero.xyxpos.core.ui.pickup

import com.selvero.xyxpos.core.pickup.PickupOrder

/**
 * 顾客取餐叫号组件的纯展示状态：等待中与已就绪两列订单。
 */
data class PickupBoardUiState(
    val waiting: List<PickupOrder> = emptyList(),
    val ready: List<PickupOrder> = emptyList(),
)
