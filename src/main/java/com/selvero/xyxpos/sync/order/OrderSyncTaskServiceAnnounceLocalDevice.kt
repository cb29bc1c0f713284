/*
 * Exposes the peer announcement as a named step. It passes the manager, config and shop token
 * unchanged to announceLocalDeviceToRegisteredPeers and returns its result.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig

internal suspend fun OrderSyncTaskService.announceLocalDeviceStep(
    manager: MasterSlaveSyncManager,
    config: SyncLocalDeviceConfig,
    shopToken: ShopDataScopeToken,
) = announceLocalDeviceToRegisteredPeers(manager, config, shopToken)
