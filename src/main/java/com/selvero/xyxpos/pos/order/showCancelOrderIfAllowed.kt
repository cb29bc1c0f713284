/*
 * Opens the cancel-order dialog for an order unless the split-order check blocks voiding it, in
 * which case an error notice is shown instead.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.pos.R

internal suspend fun showCancelOrderIfAllowed(
    orderId: Long,
    context: Context,
    pendingCancelReasonOrderId: MutableState<Long?>,
    showCancelOrderDialog: MutableState<Boolean>
) {
    if (OrderUtil.isSplitOrderCancellationBlocked(orderId)) {
        CoreProminentNoticeManager.showError(
            context.getString(R.string.pos_split_order_paid_or_settled_cannot_void)
        )
        // Returning here leaves both dialog states unchanged, so no dialog opens.
        return
    }

    pendingCancelReasonOrderId.value = orderId
    showCancelOrderDialog.value = true
}
