/*
 * Business message handler that forwards every message unchanged to OrderSyncTaskService's order
 * audit status change handling.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler

@Suppress("unused")
internal object OrderAuditStatusChangedHandler : BusinessMessageHandler {
    override suspend fun handle(message: BusinessMessage) {
        OrderSyncTaskService.handleOrderAuditStatusChanged(message)
    }
}
