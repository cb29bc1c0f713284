package com.selvero.xyxpos.pos.order

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductOptionDialogUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState
import java.util.concurrent.atomic.AtomicBoolean

/**
 * True when an order-level business action (move desk, split) must not run now: the rendered
 * order is stale, dishes are picked but not submitted, a submit is running, or the product option
 * dialog is open. A rejection tells the user why: a stale order asks for a refresh, any other
 * pending work says another operation is in progress.
 */
internal fun rejectOrderBusinessAction(
    latestRenderedOrderCurrent: State<Boolean>,
    selectedCounts: SnapshotStateMap<Long, Int>,
    configuredSelectedItems: SnapshotStateList<StartOrderSelectedItemUiState>,
    submitGate: AtomicBoolean,
    submitting: MutableState<Boolean>,
    productOptionUiState: MutableState<StartOrderProductOptionDialogUiState?>,
    context: Context,
): Boolean {
    val reason = when {
        !latestRenderedOrderCurrent.value -> R.string.core_action_order_changed
        selectedCounts.values.any { it > 0 } ||
            configuredSelectedItems.isNotEmpty() ||
            submitGate.get() ||
            submitting.value ||
            productOptionUiState.value != null -> R.string.core_action_operation_busy
        else -> return false
    }
    CoreProminentNoticeManager.showError(context.getString(reason))
    return true
}
