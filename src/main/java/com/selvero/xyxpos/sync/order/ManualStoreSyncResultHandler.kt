/*
 * Business message handler that forwards every message unchanged to OrderSyncTaskService's manual
 * store result handling.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler

@Suppress("unused")
internal object ManualStoreSyncResultHandler : BusinessMessageHandler {
    override suspend fun handle(message: BusinessMessage) {
        OrderSyncTaskService.handleManualStoreResult(message)
    }
}
