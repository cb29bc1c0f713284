/*
 * Applies a chosen waiter to the order through OrderUtil, then mirrors the staff id and name into
 * Compose state holders.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.pos.dialog.WaiterStaffItemUiState

/**
 * 选择服务员。
 *
 * 更新 runtimeServiceStaffId 和 waiterName 状态，
 * 如果 currentOrderId 存在则通知 onOrderChanged。
 */
internal suspend fun selectWaiterStaff(
    state: WaiterStaffItemUiState,
    currentOrderId: Long?,
    deskId: Long?,
    runtimeServiceStaffId: MutableState<Long?>,
    waiterName: MutableState<String>,
    onOrderChanged: ((Long?) -> Unit)?
): Boolean {
    OrderUtil.updateOrderServiceStaff(currentOrderId, deskId, state.id, state.name)
    runtimeServiceStaffId.value = state.id
    waiterName.value = state.name

    // The callback is skipped when there is no order id, although the OrderUtil call and both
    // state updates still run.
    if (currentOrderId != null) {
        onOrderChanged?.invoke(currentOrderId)
    }
    return true
}
