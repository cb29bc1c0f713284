/*
 * Announces the local device to registered peers through the task service, using the stored local
 * config and the given shop token.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager

internal suspend fun deviceMembershipStep(
    manager: MasterSlaveSyncManager,
    shopToken: ShopDataScopeToken
) {
    // When no local config is stored, the step does nothing.
    OrderSyncTaskService.localConfig?.let { config ->
        OrderSyncTaskService.announceLocalDeviceToRegisteredPeers(
            manager = manager,
            config = config,
            shopToken = shopToken
        )
    }
}
