/*
 * Moves the current order to another desk after a guard check, then shows a success notice and
 * notifies the callbacks. rejectOrderBusinessAction runs first with the page's selection and
 * submit state. Only when it does not reject and an order id exists does the move run on
 * Dispatchers.IO, followed by the notice, onDeskChanged and onOrderChanged in that order.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderMoveDeskUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductOptionDialogUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState
import com.hjq.toast.Toaster
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 转台业务原子动作。
 *
 * 这里集中承接：
 * 1. 转台发生时的业务保护；
 * 2. 调用具体 action 完成转台；
 * 3. 成功后补默认成功提示与外层回调。
 */
internal suspend fun moveDeskAction(
    state: OrderMoveDeskUiState,
    currentOrderId: Long?,
    context: Context,
    onDeskChanged: (Long, String) -> Unit,
    onOrderChanged: ((Long) -> Unit)?,
    latestRenderedOrderCurrent: State<Boolean>,
    selectedCounts: SnapshotStateMap<Long, Int>,
    configuredSelectedItems: SnapshotStateList<StartOrderSelectedItemUiState>,
    submitGate: AtomicBoolean,
    submitting: MutableState<Boolean>,
    productOptionState: MutableState<StartOrderProductOptionDialogUiState?>,
): Boolean {
    // A true result from the guard aborts the move and returns false.
    if (rejectOrderBusinessAction(
            latestRenderedOrderCurrent = latestRenderedOrderCurrent,
            selectedCounts = selectedCounts,
            configuredSelectedItems = configuredSelectedItems,
            submitGate = submitGate,
            submitting = submitting,
            productOptionUiState = productOptionState,
            context = context,
        )
    ) {
        return false
    }
    // With no current order, a toast replaces the move and false is returned.
    val orderId = currentOrderId ?: run {
        Toaster.show(context.getString(R.string.pos_there_are_currently_no_orders_available_to_move_tables))
        return false
    }
    // The returned list is not used. An exception here skips the notice and callbacks and reaches
    // the caller.
    withContext(Dispatchers.IO) {
        moveOrderToDeskAction(orderId, state)
    }
    CoreProminentNoticeManager.showSuccess(context.getString(R.string.pos_table_moved_to_format, state.name))
    onDeskChanged(state.deskId, state.name)
    onOrderChanged?.invoke(orderId)
    return true
}
