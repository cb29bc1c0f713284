/*
 * Shows the move-table dialog only when there is an order and at least one target table. A missing
 * order id or an empty target list shows a toast and returns, leaving both states unchanged.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.pos.bean.order.OrderMoveDeskUiState
import com.selvero.xyxpos.pos.R
import com.hjq.toast.Toaster

internal suspend fun loadMoveDeskOptions(
    currentOrderId: Long?,
    context: Context,
    params: OrderDetailPageParams,
    moveDeskOptions: MutableState<List<OrderMoveDeskUiState>>,
    showMoveDeskDialog: MutableState<Boolean>,
) {
    val orderId = currentOrderId
    if (orderId == null) {
        Toaster.show(context.getString(R.string.pos_there_are_currently_no_orders_available_to_move_tables))
        return
    }
    val targets = loadMoveDeskTargets(
        orderId = orderId,
        fallbackDeskId = params.deskId,
    )
    if (targets.isEmpty()) {
        Toaster.show(context.getString(R.string.pos_there_are_currently_no_free_tables_to_move_into))
        return
    }
    // The options are written before the flag that opens the dialog.
    moveDeskOptions.value = targets
    showMoveDeskDialog.value = true
}
