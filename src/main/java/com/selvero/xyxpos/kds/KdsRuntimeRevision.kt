/*
 * Groups the order, master-data and station-settings revision counters into one value whose
 * data-class equality fails when any single counter differs.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.kds.KdsStationSettingsStore

data class KdsRuntimeRevision(
    val orders: Long,
    val masterData: Long,
    val stationSettings: Long,
) {
    companion object {
        /**
         * Reads each counter through a separate call to its own source at the moment current()
         * runs.
         */
        fun current(): KdsRuntimeRevision = KdsRuntimeRevision(
            orders = OrderSyncBridge.currentOrderRevision(),
            masterData = OrderSyncBridge.currentMasterDataRevision(),
            stationSettings = KdsStationSettingsStore.currentRevision(),
        )
    }
}
