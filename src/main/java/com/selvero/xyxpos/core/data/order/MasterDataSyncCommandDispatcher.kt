/*
 * Declares the suspending commands of the master-data sync layer. All of them but one return a
 * CoreBusinessMessageDispatchResult, while store configuration sync has no return value and
 * reports through a progress callback.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncProgress
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

interface MasterDataSyncCommandDispatcher {
    suspend fun refreshSyncPeers(): CoreBusinessMessageDispatchResult
    suspend fun requestLatestDeskDataFromMaster(): CoreBusinessMessageDispatchResult
    suspend fun requestLatestEmployeeData(): CoreBusinessMessageDispatchResult
    suspend fun requestLatestAdvertisementData(): CoreBusinessMessageDispatchResult
    suspend fun requestMasterDataFromMaster(): CoreBusinessMessageDispatchResult
    /**
     * Returns nothing, so any progress reaches callers only through the suspending onProgress
     * callback, for the requested RealDataSyncTask set.
     */
    suspend fun syncStoreConfiguration(
        requestedItems: Set<RealDataSyncTask>,
        onProgress: suspend (StoreConfigurationSyncProgress) -> Unit
    )
    suspend fun switchMasterDevice(targetSn: String): CoreBusinessMessageDispatchResult
    /**
     * Takes the expected device serial and shop token alongside the new value, as
     * updateLocalDeviceDisplayName does.
     */
    suspend fun switchLocalDeviceType(expectedDeviceSn: String, expectedShopToken: ShopDataScopeToken, deviceTypeCode: String): CoreBusinessMessageDispatchResult
    suspend fun updateLocalDeviceDisplayName(expectedDeviceSn: String, expectedShopToken: ShopDataScopeToken, displayName: String): CoreBusinessMessageDispatchResult
}
