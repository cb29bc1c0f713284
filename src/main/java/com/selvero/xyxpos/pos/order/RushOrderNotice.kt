/*
 * Sends a whole-order rush request through orderActionWithNotice and turns its boolean result into
 * a success or failure notice.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context

import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.pos.R

internal suspend fun rushOrderNotice(
    currentOrderId: Long?,
    context: Context
) {
    val result = orderActionWithNotice(
        context = context,
        actionContext = "整单催菜 orderId=${currentOrderId}",
        failureMessage = R.string.pos_rush_failed,
        action = { urgeOrderDish(currentOrderId) }
    )
    // Only the success path is handled here; a false result shows the same text that was passed as
    // failureMessage.
    result.onSuccess { success ->
        if (success) {
            CoreProminentNoticeManager.showSuccess(context.getString(R.string.pos_rushed))
        } else {
            CoreProminentNoticeManager.showError(context.getString(R.string.pos_rush_failed))
        }
    }
}
