/*
 * Applies a recovered order snapshot through the shared remote master-data-or-order apply path by
 * wrapping it in a COMMAND SyncMessage built from the fence's leader serial, the shop id and the
 * source serial.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncPayload
import com.selvero.xyxpos.sync.model.SyncPayloadType

internal suspend fun OrderSyncTaskService.applyRecoveredOrderSnapshot(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    fence: SyncLeaderFenceToken,
    sourceSn: String,
    snapshot: String,
    envelope: OrderSyncEnvelope,
    offerId: String,
    appliedAtMs: Long,
) {
    // The offer id and appliedAtMs fill the inbox event id and lease receive time, and the decoded
    // envelope is passed alongside and supplies the message's masterDataVersion.
    OrderSyncTaskService.applyRemoteMasterDataOrOrder(
        database = database,
        expectedShopToken = token,
        content = snapshot,
        taskType = "order_sync",
        sourceMessage = SyncMessage(fence.leaderSn, token.shopId, sourceSn, SyncPayload(SyncPayloadType.COMMAND, snapshot), masterDataVersion = envelope.masterDataVersion),
        syncInboxEventId = offerId,
        syncInboxLeaseReceivedAtMillis = appliedAtMs,
        decodedOrderEnvelope = envelope,
    )

}
