/*
 * Submits a new diner count for the current order. The update runs on the IO dispatcher, and only
 * on success are the shared diner-count state set, a success notice shown and the page's callback
 * told; on failure an error notice is shown instead.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context
import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.pos.R
import com.hjq.toast.Toaster

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class OrderDetailDinerCountSubmit(
    private val currentOrderId: Long?,
    private val context: Context,
    private val params: OrderDetailPageParams,
    private val runtimeSettlementDinerCount: MutableState<Int>
) {
    suspend operator fun invoke(dinerCount: Int): Boolean {
        val orderId = currentOrderId
        if (orderId == null) {
            Toaster.show(context.getString(R.string.pos_there_is_currently_no_order_to_modify_the_number_of))
            return true
        }
        // OrderDetailDinerCountUpdate is built and invoked inside withContext, so the OrderUtil
        // call runs on Dispatchers.IO and its Boolean becomes the block's result.
        val updated = withContext(Dispatchers.IO) {
            OrderDetailDinerCountUpdate(
                orderId = orderId,
                dinerCount = dinerCount
            )()
        }
        if (updated) {
            // At least one diner is always kept locally
            runtimeSettlementDinerCount.value = dinerCount.coerceAtLeast(1)
            CoreProminentNoticeManager.showSuccess(
                context.getString(R.string.pos_number_of_people_has_been_updated)
            )
            // The callback gets the clamped state value rather than the raw argument, so an
            // entered 0 is reported as 1.
            params.onOrderDinerNumberChanged?.invoke(
                orderId,
                runtimeSettlementDinerCount.value
            )
        } else {
            CoreProminentNoticeManager.showError(
                context.getString(R.string.pos_failed_to_modify_the_number_of_people)
            )
        }
        return updated
    }
}
