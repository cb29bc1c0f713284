/*
 * Passes each received inventory-lock message unchanged to
 * OrderSyncTaskService.handleInventoryLockChanged, which does all of this handler's work.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler

internal object InventoryLockHandler : BusinessMessageHandler {
    override suspend fun handle(message: BusinessMessage) {
        OrderSyncTaskService.handleInventoryLockChanged(message)
    }
}
