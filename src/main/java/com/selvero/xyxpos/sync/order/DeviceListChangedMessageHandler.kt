/*
 * Passes a device-list-changed business message to OrderSyncTaskService, but only when a sync
 * manager exists and a shop data scope token can be captured; otherwise the message is dropped
 * without any error.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler

internal object DeviceListChangedMessageHandler : BusinessMessageHandler {
    override suspend fun handle(message: BusinessMessage) {
        val syncManager = OrderSyncTaskService.syncManager
        val currentToken = ShopDataScope.captureTokenOrNull()
        if (syncManager != null && currentToken != null) {
            OrderSyncTaskService.handleDeviceListChanged(message, syncManager, currentToken)
        }
    }
}
