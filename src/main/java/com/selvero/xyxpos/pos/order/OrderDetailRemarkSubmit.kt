/*
 * Saves an order remark on the IO dispatcher, then reports it through onOrderRemarkChanged;
 * without a current order it shows an error notice and returns false.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context

import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.pos.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class OrderDetailRemarkSubmit(
    private val currentOrderId: Long?,
    private val params: OrderDetailPageParams,
    private val context: Context
) {
    suspend operator fun invoke(remark: String): Boolean {
        val orderId = currentOrderId
        if (orderId == null) {
            CoreProminentNoticeManager.showError(context.getString(R.string.pos_note_saving_failed))
            return false
        }
        withContext(Dispatchers.IO) {
            OrderDetailRemarkUpdate(
                orderId = orderId,
                remark = remark
            )()
        }
        // The update returns no result, so the callback always follows it and true is returned
        // whenever an order id was present.
        params.onOrderRemarkChanged?.invoke(orderId, remark)
        return true
    }
}
