/*
 * Marks an incoming sync event as failed under its lease, then schedules the matching outgoing
 * command for retry. Both steps are scoped to the shop of the expected token.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncEventLedger

/**
 * 标记入站事件失败并安排出站命令重试。
 */
private suspend fun LocalMutationReceiptApplied(
    database: CoreRoomDatabase,
    expectedShopToken: ShopDataScopeToken,
    inboxEventId: String,
    leaseReceivedAtMillis: Long,
    error: Throwable,
    envelope: OrderMutationEnvelope
) {
    SyncEventLedger.markIncomingFailedWithLease(
        database = database,
        expectedShopToken = expectedShopToken,
        eventId = inboxEventId,
        shopId = expectedShopToken.shopId,
        leaseReceivedAtMillis = leaseReceivedAtMillis,
        error = error.toString()
    )
    // The retry is keyed by the envelope's command id, not the inbox event id.
    SyncEventLedger.scheduleOutgoingRetry(
        database = database,
        expectedShopToken = expectedShopToken,
        eventId = envelope.commandId,
        shopId = expectedShopToken.shopId
    )
}
