/*
 * Applies a chosen waiter to the start-order screen. It builds the new open-desk state from the
 * item's id and name. If an order or an opened desk exists, it saves the change through OrderUtil.
 * It then updates the waiter name, the open-desk state and the optional callback, and returns
 * true.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.pos.bean.startorder.StartOrderOpenDeskInfoUiState
import com.selvero.xyxpos.pos.dialog.WaiterStaffItemUiState

internal suspend fun startOrderWaiterStaffSelection(
    state: WaiterStaffItemUiState,
    deskId: Long?,
    onOpenDeskInfoChanged: ((StartOrderOpenDeskInfoUiState) -> Unit)?,
    runtimeOpenDeskInfo: MutableState<StartOrderOpenDeskInfoUiState>,
    currentOrderId: MutableState<Long?>,
    waiterName: MutableState<String>,
): Boolean {
    val updatedInfo = runtimeOpenDeskInfo.value.copy(
        serviceStaffId = state.id,
        serviceStaffText = state.name,
    )
    // Persist the staff change only once an order or an opened desk exists
    if (currentOrderId.value != null || deskId != null) {
        // Both ids are passed unchanged, so one of them may be null here. The call is made on the
        // caller's dispatcher.
        OrderUtil.updateOrderServiceStaff(
            currentOrderId.value,
            deskId,
            state.id,
            state.name,
        )
    }
    waiterName.value = state.name
    runtimeOpenDeskInfo.value = updatedInfo
    onOpenDeskInfoChanged?.invoke(updatedInfo)
    return true
}
