package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler

@Suppress("unused")
internal object MasterDataSyncRequestHandler : BusinessMessageHandler {
    /**
     * Routes to the same master data sync handler as ManualStoreSyncRequestHandler.
     */
    override suspend fun handle(message: BusinessMessage) {
        OrderSyncTaskService.handleMasterDataSyncRequest(message)
    }
}
