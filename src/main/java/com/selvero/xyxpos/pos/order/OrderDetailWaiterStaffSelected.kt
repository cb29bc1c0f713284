/*
 * Applies a waiter picked in the staff dialog: OrderUtil records the staff id and name for the
 * order and desk, then the local id and name states are updated.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.pos.dialog.WaiterStaffItemUiState

internal class OrderDetailWaiterStaffSelected(
    private val currentOrderId: Long?,
    private val params: OrderDetailPageParams,
    private val runtimeServiceStaffId: MutableState<Long?>,
    private val waiterName: MutableState<String>
) {
    suspend operator fun invoke(item: WaiterStaffItemUiState): Boolean {
        OrderUtil.updateOrderServiceStaff(
            orderId = currentOrderId,
            deskId = params.deskId,
            staffId = item.id,
            staffName = item.name
        )
        runtimeServiceStaffId.value = item.id
        waiterName.value = item.name
        // onOrderChanged is only called when an order id exists, while the result is true either
        // way.
        currentOrderId?.let { orderId ->
            params.onOrderChanged?.invoke(orderId)
        }
        return true
    }
}
