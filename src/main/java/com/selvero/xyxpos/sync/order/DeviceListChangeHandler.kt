/*
 * Handles a device list change notice tagged with the sync manager and shop scope token it was
 * raised under. The notice reaches the order sync service only if that manager is still the
 * service's current one and the token still matches the current shop scope.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.message.BusinessMessage

internal class DeviceListChangeHandler :
    suspend (Triple<MasterSlaveSyncManager, ShopDataScopeToken, BusinessMessage>) -> Unit {
    override suspend operator fun invoke(value: Triple<MasterSlaveSyncManager, ShopDataScopeToken, BusinessMessage>) {
        val (manager, token, businessMessage) = value
        // Ignore notices from a replaced manager or another shop scope.
        if (OrderSyncTaskService.syncManager !== manager || ShopDataScope.captureTokenOrNull() != token) {
            return
        }
        OrderSyncTaskService.handleDeviceListChanged(
            token = token,
            manager = manager,
            businessMessage = businessMessage
        )
    }
}
