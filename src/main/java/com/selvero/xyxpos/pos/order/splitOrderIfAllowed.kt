/*
 * Decides whether the split-order dialog may open. A missing order id, or a false result from
 * OrderUtil.canSplitOrder, hides the dialog and shows the same paid-or-not-splittable toast. Only
 * a splittable order makes the dialog visible.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.pos.R
import com.hjq.toast.Toaster

internal suspend fun splitOrderIfAllowed(
    currentOrderId: Long?,
    context: Context,
    showSplitOrderDialog: MutableState<Boolean>,
) {
    val orderId = currentOrderId
    if (orderId == null) {
        showSplitOrderDialog.value = false
        Toaster.show(context.getString(R.string.pos_this_order_is_paid_or_cannot_be_split_in_its))
        return
    }
    if (OrderUtil.canSplitOrder(orderId)) {
        showSplitOrderDialog.value = true
    } else {
        showSplitOrderDialog.value = false
        Toaster.show(context.getString(R.string.pos_this_order_is_paid_or_cannot_be_split_in_its))
    }
}
