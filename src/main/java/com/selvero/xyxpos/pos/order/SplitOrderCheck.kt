/*
 * Decides whether the split-order dialog may open. A null order id, a refused business action, or
 * an order that cannot be split each set showSplitOrderDialog to false and return. Only when all
 * three checks pass is the flag set to true. The null-id and not-splittable cases share one toast,
 * while the rejection case shows no toast here.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductOptionDialogUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState
import com.hjq.toast.Toaster

import java.util.concurrent.atomic.AtomicBoolean

internal suspend fun splitOrderCheck(
    currentOrderId: Long?,
    context: Context,
    showSplitOrderDialog: MutableState<Boolean>,
    latestRenderedOrderCurrent: State<Boolean>,
    selectedCounts: SnapshotStateMap<Long, Int>,
    configuredSelectedItems: SnapshotStateList<StartOrderSelectedItemUiState>,
    submitGate: AtomicBoolean,
    submitting: MutableState<Boolean>,
    productOptionState: MutableState<StartOrderProductOptionDialogUiState?>
) {
     val orderId = currentOrderId
        if (orderId == null) {
            showSplitOrderDialog.value = false
            Toaster.show(context.getString(R.string.pos_this_order_is_paid_or_cannot_be_split_in_its))
            return
        }
        // 业务看板中的拆单按钮只对未支付且满足拆单条件的真实订单开放。
        val canSplit = OrderUtil.canSplitOrder(orderId)
        // Runs after canSplitOrder has already been evaluated for this order id. A rejection
        // clears the dialog flag and returns before canSplit is used.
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
            showSplitOrderDialog.value = false
            return
        }
        // Reached only for a non-null id that passed the rejection check.
        if (!canSplit) {
            showSplitOrderDialog.value = false
            Toaster.show(context.getString(R.string.pos_this_order_is_paid_or_cannot_be_split_in_its))
            return
        }
        showSplitOrderDialog.value = true
}
