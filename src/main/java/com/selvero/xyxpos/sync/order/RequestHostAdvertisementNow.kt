/*
 * Asks the master for an advertisement-only master-data transfer when the published role's local
 * profile receives host advertisements, and otherwise returns the service's empty dispatch result.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncMode
import com.selvero.xyxpos.sync.message.BusinessMessageDispatchResult
import com.selvero.xyxpos.sync.model.receivesHostAdvertisements
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DeviceControlRequestContext.requestHostAdvertisementNow(
    manager: MasterSlaveSyncManager
): BusinessMessageDispatchResult = withContext(Dispatchers.IO) {
    // Checked before the role is read, and again after the transfer returns.
    requireCurrent()
    val snapshot = readPublishedRole()
    val profile = snapshot?.localProfile
    // A null snapshot or a profile that does not receive advertisements skips the request
    // entirely.
    if (snapshot != null && profile?.receivesHostAdvertisements() == true) {
        // The context's token is sent as the sync token.
        OrderSyncTaskService.requestMasterDataFromMasterIfNeeded(
            manager = manager,
            purpose = MasterDataTransferPurpose.LIVE_DATA_REFRESH,
            syncToken = token,
            syncMode = MasterDataSyncMode.ADVERTISEMENT_ONLY
        ).also { requireCurrent() }
    } else {
        OrderSyncTaskService.emptyBusinessMessageDispatchResult()
    }
}
