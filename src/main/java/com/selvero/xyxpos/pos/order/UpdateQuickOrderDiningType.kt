/*
 * Changes a quick order's dining type through OrderUtil, then syncs local state, the top bar and
 * the order-change callback only if that succeeds.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.startorder.StartOrderDiningType

internal suspend fun updateQuickOrderDiningType(
    currentOrderId: Long,
    diningType: StartOrderDiningType,
    params: OrderDetailPageParams,
    context: Context,
    selectedDiningType: MutableState<StartOrderDiningType>
) {
    // On failure, selectedDiningType is left untouched, so it still holds the previous type.
    if (OrderUtil.updateQuickOrderType(currentOrderId, diningType.orderType)) {
        selectedDiningType.value = diningType
        params.topBarController?.syncDiningType(diningType)
        params.onOrderChanged?.invoke(currentOrderId)
        return
    }
    // Update failed: restore the top bar to the dining type still held locally
    params.topBarController?.syncDiningType(selectedDiningType.value)
    // The caller gets no result either way.
    CoreProminentNoticeManager.showError(context.getString(R.string.pos_status_update_failed_local_status_unchanged))
}
