/*
 * Prepares the move-table dialog for the current order. Without an order id it toasts and stops.
 * Otherwise it loads candidate target desks and runs the shared business-action rejection check;
 * only then does it publish the desks and open the dialog. The caller's Compose states are written
 * here as outputs, so showMoveDeskDialog becomes true only after a non-empty list is stored in
 * moveDeskOptions.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderMoveDeskUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductOptionDialogUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState
import com.hjq.toast.Toaster

import java.util.concurrent.atomic.AtomicBoolean

internal suspend fun moveDeskLoad(
    currentOrderId: Long?,
    context: Context,
    deskId: Long?,
    latestRenderedOrderCurrent: State<Boolean>,
    selectedCounts: SnapshotStateMap<Long, Int>,
    configuredSelectedItems: SnapshotStateList<StartOrderSelectedItemUiState>,
    submitGate: AtomicBoolean,
    submitting: MutableState<Boolean>,
    productOptionState: MutableState<StartOrderProductOptionDialogUiState?>,
    moveDeskOptions: MutableState<List<OrderMoveDeskUiState>>,
    showMoveDeskDialog: MutableState<Boolean>
) {
     val orderId = currentOrderId
        if (orderId == null) {
            Toaster.show(context.getString(R.string.pos_there_are_currently_no_orders_available_to_move_tables))
            return
        }
        // Targets are fetched before the rejection check, so this suspend load runs even when the
        // action is then refused.
        val freeDesks = loadMoveDeskTargets(orderId, deskId)
        // 业务操作被拒绝时清空已加载的目标桌。
        if (rejectOrderBusinessAction(
                latestRenderedOrderCurrent = latestRenderedOrderCurrent,
                selectedCounts = selectedCounts,
                configuredSelectedItems = configuredSelectedItems,
                submitGate = submitGate,
                submitting = submitting,
                productOptionUiState = productOptionState,
                context = context
            )
        ) {
            moveDeskOptions.value = emptyList()
            return
        }
        // An empty result toasts and returns without writing moveDeskOptions, so any list already
        // held there stays unchanged and the dialog flag is not touched.
        if (freeDesks.isEmpty()) {
            Toaster.show(context.getString(R.string.pos_there_are_currently_no_free_tables_to_move_into))
            return
        }
        moveDeskOptions.value = freeDesks
        showMoveDeskDialog.value = true
}
