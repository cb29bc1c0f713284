/*
 * Waits two seconds after an order patch, then checks which target devices still lack an
 * acknowledgement in the sync ledger. If any do, it queues a full order sync for that order
 * instead. It does nothing if the control request has stopped being current.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncEventLedger
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import kotlinx.coroutines.delay

internal suspend fun reliablePatchSnapshotFallback(
    targetSns: List<String>,
    targetOrderId: Long,
    messageId: String,
    patchDatabase: CoreRoomDatabase,
    patchRequest: DeviceControlRequestContext,
    patchShopToken: ShopDataScopeToken,
) {
    // Gives targets time to acknowledge before the ledger is checked.
    delay(2_000L)
    // A superseded request ends the fallback quietly, with no log and no sync.
    runCatching { patchRequest.requireCurrent() }.onFailure { return }
    // A failed ledger lookup counts as still pending.
    val stillPending = targetSns.filter { targetSn ->
        runCatching {
            SyncEventLedger.hasPendingMessageAcknowledgement(
                patchDatabase,
                patchShopToken,
                messageId,
                targetSn,
            )
        }.getOrDefault(true)
    }
    // Even one pending target out of several triggers the full sync; only the pending count is
    // logged, not which targets.
    if (stillPending.isEmpty()) {
        CoreLogger.i("OrderSyncTaskService", "order patch acknowledged without snapshot orderId=$targetOrderId messageId=$messageId")
    } else {
        CoreLogger.w(
            "OrderSyncTaskService",
            "order patch ACK timeout fallback snapshot orderId=$targetOrderId messageId=$messageId pending=${stillPending.size}",
        )
        OrderSyncTaskService.enqueueOrderSyncForOrigin(patchDatabase, targetOrderId, patchRequest)
    }
}
