/*
 * Business message handler that forwards every message unchanged to OrderSyncTaskService's KDS
 * order event projection handling.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler

@Suppress("unused")
internal object KdsOrderEventHandler : BusinessMessageHandler {
    override suspend fun handle(message: BusinessMessage) {
        OrderSyncTaskService.handleKdsOrderEventProjection(message)
    }
}
