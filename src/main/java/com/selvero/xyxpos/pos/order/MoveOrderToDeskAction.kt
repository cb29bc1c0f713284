package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.pos.bean.order.OrderMoveDeskUiState

/**
 * 转台业务原子动作。
 *
 * 转台不依赖收银/配菜界面状态，也不负责成功/错误提示，
 * 只集中“调用订单工具类转台”这件事。
 */
internal suspend fun moveOrderToDeskAction(
    orderId: Long,
    targetDesk: OrderMoveDeskUiState,
): List<OrderInfoEntity> {
    // The result and any exception are passed straight to the caller. No notice is shown here.
    return OrderUtil.moveOrderToDesk(orderId, targetDesk.deskId)
}
