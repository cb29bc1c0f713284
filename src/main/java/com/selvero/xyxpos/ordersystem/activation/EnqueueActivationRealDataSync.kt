/*
 * Queues a captured real-data sync with an empty list for the activation screen, tagging the
 * trigger as manual refresh or activation, and returns whatever the service reports.
 */
package com.selvero.xyxpos.ordersystem.activation

import com.selvero.xyxpos.ordersystem.realdata.MasterDataRefreshOrigin
import com.selvero.xyxpos.ordersystem.realdata.RealDataSyncService

internal fun ActivationActivity.enqueueActivationRealDataSync(
    manualRefresh: Boolean,
    origin: MasterDataRefreshOrigin,
    requestId: String
): Boolean {
    return RealDataSyncService.enqueueCaptured(
        this,
        emptyList(),
        if (manualRefresh) {
            "manual_refresh"
        } else {
            "activation"
        },
        origin,
        requestId
    )
}
