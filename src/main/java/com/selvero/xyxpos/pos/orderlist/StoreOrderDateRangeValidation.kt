/*
 * Rejects range text whose start is after its end and shows an error notice. Text that cannot be
 * parsed counts as valid, and equal bounds pass.
 */
package com.selvero.xyxpos.pos.orderlist

import android.content.Context
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.pos.R

fun validateStoreOrderDateRange(context: Context, text: String): Boolean {
    val (startMillis, endMillis) = parseStoreOrderDateRangeMillis(text) ?: return true
    if (startMillis <= endMillis) return true

    CoreProminentNoticeManager.showError(context.getString(R.string.pos_order_filter_start_after_end))
    return false
}
