/*
 * Persists a new dining type for an order. Only on success does it update the local selection,
 * sync the top bar and notify the order listener. On failure the top bar gets the unchanged
 * selection back and an error notice is shown.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.startorder.StartOrderDiningType

internal suspend fun onAddDishDiningTypeChange(
    orderId: Long,
    diningType: StartOrderDiningType,
    topBarController: OrderTopBarController?,
    onOrderChanged: ((Long) -> Unit)?,
    context: Context,
    selectedDiningType: MutableState<StartOrderDiningType>,
) {
    val updated = OrderUtil.updateQuickOrderType(orderId, diningType.orderType)
    if (updated) {
        selectedDiningType.value = diningType
        topBarController?.syncDiningType(diningType)
        onOrderChanged?.invoke(orderId)
    } else {
        // selectedDiningType was not updated on failure, so this pushes the previous type back to
        // the top bar.
        topBarController?.syncDiningType(selectedDiningType.value)
        CoreProminentNoticeManager.showError(
            context.getString(R.string.pos_status_update_failed_local_status_unchanged)
        )
    }
}
