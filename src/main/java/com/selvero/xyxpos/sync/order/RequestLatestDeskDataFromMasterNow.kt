/*
 * Requests a live desk-data table snapshot from the master on the IO dispatcher by delegating to
 * the service's retrying master-data request.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.masterdata.MasterDataDistributionScopes
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncMode
import com.selvero.xyxpos.sync.message.BusinessMessageDispatchResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun OrderSyncTaskService.requestLatestDeskDataFromMasterNow(): BusinessMessageDispatchResult =
    withContext(Dispatchers.IO) {
        // Desk-data scopes with TABLE_SNAPSHOT mode limit what is transferred, and the delegate
        // decides how retries happen.
        OrderSyncTaskService.requestLiveMasterDataFromMasterWithRetry(
            purpose = MasterDataTransferPurpose.LIVE_DATA_REFRESH,
            syncMode = MasterDataSyncMode.TABLE_SNAPSHOT,
            distributionScopes = MasterDataDistributionScopes.forDeskData()
        )
    }
