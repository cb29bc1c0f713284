/*
 * Changes an order's diner count on the IO dispatcher. On success it sends the count, raised to at
 * least 1, to the callback and the top bar and shows a success notice; on failure it shows an
 * error notice.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context

import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.pos.R
import com.hjq.toast.Toaster

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updateDinerCount(
    currentOrderId: Long?,
    context: Context,
    onOrderDinerNumberChanged: ((Long, Int) -> Unit)?,
    topBarController: OrderTopBarController?,
    dinerCount: Int,
): Boolean {
    val orderId = currentOrderId ?: run {
        Toaster.show(
            context.getString(R.string.pos_there_is_currently_no_order_to_modify_the_number_of)
        )
        // Having no order counts as handled: a toast is shown and true is returned with no update
        // attempted.
        return true
    }
    val updated = withContext(Dispatchers.IO) {
        updateDinerNumber(
            orderId = orderId,
            dinerCount = dinerCount,
        )
    }
    if (updated) {
        // The stored count is sent as given, but listeners get at least 1, so a count of 0 becomes
        // 1.
        val resolvedDinerCount = dinerCount.coerceAtLeast(1)
        onOrderDinerNumberChanged?.invoke(orderId, resolvedDinerCount)
        topBarController?.syncGuestCount(resolvedDinerCount)
        CoreProminentNoticeManager.showSuccess(
            context.getString(R.string.pos_number_of_people_has_been_updated)
        )
    } else {
        CoreProminentNoticeManager.showError(
            context.getString(R.string.pos_failed_to_modify_the_number_of_people)
        )
    }
    return updated
}
