/*
 * Runs coalesced sync for one order. After 120 ms it repeats sync cycles, and stops when the shop
 * changes, a cycle is rejected, or no newer generation arrived during a send.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import kotlinx.coroutines.delay

internal suspend fun orderSyncJob(
    orderId: Long,
    coalescingState: OrderSnapshotCoalescingState,
    database: CoreRoomDatabase,
    request: DeviceControlRequestContext
) {
    try {
        delay(120)
        while (true) {
            // Any failure from requireCurrent counts as a shop rebind and ends the job.
            val shopChanged = runCatching { request.requireCurrent() }.isFailure
            if (shopChanged) {
                CoreLogger.i("OrderSyncTaskService", "stop stale order sync after shop rebind orderId=$orderId")
                return
            }
            // Taken before sending, so edits made during the cycle still leave a newer generation
            // afterward.
            val sentGeneration = coalescingState.captureGeneration()
            val syncAccepted = OrderSyncTaskService.runOrderSyncCycle(
                database = database,
                orderId = orderId,
                request = request
            )
            if (!syncAccepted) {
                return
            }
            // Loops again after 120 ms only when a newer generation has arrived.
            if (coalescingState.closeIfCurrent(sentGeneration)) {
                return
            }
            CoreLogger.i(
                "OrderSyncTaskService",
                "order sync trailing latest generation orderId=$orderId sentGeneration=$sentGeneration"
            )
            delay(120)
        }
    } finally {
        // Runs on every exit, including cancellation and exceptions.
        coalescingState.close()
    }
}
