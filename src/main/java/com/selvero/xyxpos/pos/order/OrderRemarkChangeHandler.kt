/*
 * Saves an edited remark to whichever record exists for the sale. With an order id it writes the
 * order's remark; otherwise, with a desk id, it writes the opened desk's remark; with neither, it
 * only updates the in-memory open-desk state. Each write runs on the IO dispatcher and is awaited
 * before any Compose state or callback changes, so an exception from the write leaves the UI state
 * untouched. Every path that returns gives true.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.startorder.StartOrderOpenDeskInfoUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun orderRemarkChangeHandler(
    remark: String,
    onOrderRemarkChanged: ((Long, String) -> Unit)?,
    deskId: Long?,
    onOpenDeskInfoChanged: ((StartOrderOpenDeskInfoUiState) -> Unit)?,
    context: Context,
    currentOrderId: MutableState<Long?>,
    runtimeOrderRemark: MutableState<String>,
    runtimeOpenDeskInfo: MutableState<StartOrderOpenDeskInfoUiState>,
): Boolean {
    val orderId = currentOrderId.value
    if (orderId == null) {
        val persistedDeskId = deskId
        if (persistedDeskId == null) {
            // Nothing persisted yet: keep the remark in the local open-desk state only
            val updated = runtimeOpenDeskInfo.value.copy(remarkText = remark)
            runtimeOpenDeskInfo.value = updated
            onOpenDeskInfoChanged?.invoke(updated)
            return true
        }
        // Only this desk path shows the saved notice after the write finishes.
        withContext(Dispatchers.IO) {
            updateOpenDeskRemarkTask(
                deskId = persistedDeskId,
                remark = remark,
            )
        }
        val updated = runtimeOpenDeskInfo.value.copy(remarkText = remark)
        runtimeOpenDeskInfo.value = updated
        onOpenDeskInfoChanged?.invoke(updated)
        CoreProminentNoticeManager.showSuccess(context.getString(R.string.pos_note_saved))
        return true
    }
    // The order id takes priority: when both ids are set, only the order remark is written, and
    // the open-desk state keeps its old remark.
    withContext(Dispatchers.IO) {
        updateOrderRemarkTask(
            orderId = orderId,
            remark = remark,
        )
    }
    runtimeOrderRemark.value = remark
    onOrderRemarkChanged?.invoke(orderId, remark)
    return true
}
