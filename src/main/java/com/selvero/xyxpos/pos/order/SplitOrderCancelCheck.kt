/*
 * Handles a request to cancel a split order. When OrderUtil reports that cancellation is blocked,
 * it shows an error notice. Otherwise it records the order id as pending a cancel reason and opens
 * the cancel dialog.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.pos.R

internal suspend fun checkSplitOrderCancel(
    orderId: Long,
    context: Context,
    pendingCancelReasonOrderIdDelegate: MutableState<Long?>,
    showCancelOrderDialogDelegate: MutableState<Boolean>,
) {
    if (OrderUtil.isSplitOrderCancellationBlocked(orderId)) {
        CoreProminentNoticeManager.showError(
            context.getString(R.string.pos_split_order_paid_or_settled_cannot_void),
        )
    } else {
        pendingCancelReasonOrderIdDelegate.value = orderId
        showCancelOrderDialogDelegate.value = true
    }
}
