/*
 * Checks that the request is still current, then asks OrderSyncTaskService to send master data to
 * the peer for a live data refresh, limited to advertisement data and scoped by the shop token.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncMode
import com.selvero.xyxpos.sync.model.SyncPeer

internal suspend fun sendConfirmedPeerMasterData(
    request: DeviceControlRequestContext,
    manager: MasterSlaveSyncManager,
    peer: SyncPeer,
    connectionRecovered: Boolean,
    token: ShopDataScopeToken
) {
    // Runs before any send, so if requireCurrent throws, nothing reaches the peer.
    request.requireCurrent()
    OrderSyncTaskService.sendInitialMasterDataIfNeeded(
        manager = manager,
        peer = peer,
        force = connectionRecovered,
        transferPurpose = MasterDataTransferPurpose.LIVE_DATA_REFRESH,
        shopToken = token,
        dataSyncMode = MasterDataSyncMode.ADVERTISEMENT_ONLY
    )
}
