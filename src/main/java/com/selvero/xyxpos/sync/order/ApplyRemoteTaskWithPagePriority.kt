/*
 * Forwards one incoming remote sync task to OrderSyncTaskService.applyRemoteMasterDataOrOrder,
 * passing every argument through unchanged under the same names and returning that call's result.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.model.SyncMessage

/**
 * The order envelope may be null and is handed on as is, so any decoding or fallback for it
 * happens in the service.
 */
internal suspend fun applyRemoteTaskWithPagePriority(
    database: CoreRoomDatabase,
    expectedShopToken: ShopDataScopeToken,
    content: String,
    taskType: String,
    sourceMessage: SyncMessage,
    syncInboxEventId: String,
    syncInboxLeaseReceivedAtMillis: Long?,
    decodedOrderEnvelope: OrderSyncEnvelope?
) = OrderSyncTaskService.applyRemoteMasterDataOrOrder(
    database = database,
    expectedShopToken = expectedShopToken,
    content = content,
    taskType = taskType,
    sourceMessage = sourceMessage,
    syncInboxEventId = syncInboxEventId,
    syncInboxLeaseReceivedAtMillis = syncInboxLeaseReceivedAtMillis,
    decodedOrderEnvelope = decodedOrderEnvelope
)
