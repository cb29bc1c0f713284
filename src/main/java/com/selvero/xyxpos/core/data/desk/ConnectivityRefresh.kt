/*
 * Resets the round budget and then schedules status report processing. This happens only when this
 * device is host, is connected and may use the backend.
 */
package com.selvero.xyxpos.core.data.desk

import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.network.CoreInternetValidation
import com.selvero.xyxpos.core.network.CoreOnlineCapability

internal fun connectivityRefresh(
    pair: Pair<Boolean, CoreInternetValidation>,
) {
    // A null host provider counts as not host, so nothing is scheduled.
    if (OrderSyncBridge.isHostProvider?.invoke() == true &&
        pair.first == true &&
        CoreOnlineCapability.canUseBackend()
    ) {
        DeskStatusReportQueue.roundBudget.reset()
        DeskStatusReportQueue.scheduleProcess()
    }
}
