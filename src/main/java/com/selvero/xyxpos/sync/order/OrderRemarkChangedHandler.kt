/*
 * Business message handler that forwards every message unchanged to OrderSyncTaskService's order
 * remark change handling.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler

@Suppress("unused")
internal object OrderRemarkChangedHandler : BusinessMessageHandler {
    override suspend fun handle(message: BusinessMessage) {
        OrderSyncTaskService.handleOrderRemarkChanged(message)
    }
}
