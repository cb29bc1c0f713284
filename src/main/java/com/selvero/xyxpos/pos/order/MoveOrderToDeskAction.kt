/*
 * Moves an order to a desk through OrderUtil.moveOrderToDesk using the target's deskId, in two
 * forms. One is a plain function that returns OrderUtil's order list. The other is a class bound
 * to an order id and page params that also shows a notice and calls the callbacks.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.pos.bean.order.OrderMoveDeskUiState
import android.content.Context
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.pos.R
import com.hjq.toast.Toaster
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
    return OrderUtil.moveOrderToDesk(orderId, targetDesk.deskId)
}

/**
 * 将订单移到目标桌台，成功后提示并回调桌台和订单变更。
 */
internal class MoveOrderToDeskAction(
    private val currentOrderId: Long?,
    private val context: Context,
    private val pageParams: OrderDetailPageParams
) {
    /**
     * Returns false with a toast when no order id is bound. Otherwise it moves the order on
     * Dispatchers.IO, shows the success notice, then calls onDeskChanged and, if set,
     * onOrderChanged.
     */
    suspend operator fun invoke(state: OrderMoveDeskUiState): Boolean {
        val orderId = currentOrderId
        if (orderId == null) {
            Toaster.show(context.getString(R.string.pos_there_are_currently_no_orders_available_to_move_tables))
            return false
        }
        withContext(Dispatchers.IO) {
            OrderUtil.moveOrderToDesk(orderId, state.deskId)
        }
        CoreProminentNoticeManager.showSuccess(context.getString(R.string.pos_table_moved_to_format, state.name))
        pageParams.onDeskChanged(state.deskId, state.name)
        pageParams.onOrderChanged?.invoke(orderId)
        return true
    }
}
