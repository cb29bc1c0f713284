/*
 * Suspending wrapper that hands the manager, local device config and shop scope token to
 * OrderSyncTaskService, which announces the local device to registered peers.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig

internal suspend fun announceLocalDeviceBlock(
    manager: MasterSlaveSyncManager,
    config: SyncLocalDeviceConfig,
    token: ShopDataScopeToken
) {
    OrderSyncTaskService.announceLocalDeviceToRegisteredPeers(
        manager = manager,
        config = config,
        shopToken = token
    )
}
