/*
 * Persists an order remark through OrderUtil. A wrapper requires an order id, runs the write on
 * the IO dispatcher and then reports the saved id and text to the caller.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.util.OrderUtil
import android.content.Context
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.pos.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 保存订单备注。 */
internal suspend fun saveOrderRemark(orderId: Long, noteContent: String) {
    OrderUtil.updateOrderRemark(orderId, noteContent)
}

internal suspend fun saveOrderRemark(
    remark: String,
    currentOrderId: Long?,
    onOrderRemarkChanged: ((Long, String) -> Unit)?,
    context: Context,
): Boolean {
    // Without an order id nothing is written and the callback is not invoked; an error notice is
    // shown and false is returned.
    val orderId = currentOrderId ?: run {
        CoreProminentNoticeManager.showError(
            context.getString(R.string.pos_note_saving_failed)
        )
        return false
    }
    withContext(Dispatchers.IO) {
        saveOrderRemark(orderId, remark)
    }
    // This is reached only if the write returned without throwing.
    onOrderRemarkChanged?.invoke(orderId, remark)
    return true
}
