/*
 * Sends one order plan to a single peer and waits for its import ack. If that fails but is
 * retryable, it rediscovers peers and records them, then tries at most once more. It only retries
 * if the peer is still known. A warning is logged only when the final result is still incomplete.
 */
package com.selvero.xyxpos.sync.order

import android.content.Context

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncPeer

import java.util.concurrent.CancellationException

internal suspend fun sendOrderToPeerWithRetry(
    database: CoreRoomDatabase,
    manager: MasterSlaveSyncManager,
    peer: SyncPeer,
    plan: OrderSyncTaskService.PreparedOrderSyncPlan,
    token: ShopDataScopeToken,
    validateExecution: () -> Unit,
    orderId: Long,
    context: Context,
): OrderSyncTaskService.OrderSyncAttemptResult {
    var result = OrderSyncTaskService.sendOrderPlanAndAwaitImportAck(
        database,
        manager,
        peer.profile.sn,
        plan,
        token,
        validateExecution,
    )
    // A non-retryable failure or a completed send skips rediscovery, and the first result is
    // returned as is.
    if (!result.completed && result.retryable) {
        // Rediscover peers; if discovery fails, fall back to the currently known peers.
        val peerCheck = try {
            val discoveredPeers = manager.discoverPeers()
            OrderSyncTaskService.recordDiscoveredPeers(context, discoveredPeers)
            Result.success(manager.hasPeer(peer.profile.sn))
        } catch (err: Throwable) {
            // Coroutine cancellation must keep propagating, so only other discovery errors become
            // a failed Result.
            if (err is CancellationException) throw err
            Result.failure(err)
        }
        // On success this uses the fresh hasPeer answer. On failure it falls back to the manager's
        // current knowledge. The fallback argument is computed in both cases.
        val currentPeerAvailable = peerCheck.getOrDefault(manager.hasPeer(peer.profile.sn))
        // If the peer vanished, the first failed result stands. For example, completed=false and
        // retryable=true is what gets logged.
        if (currentPeerAvailable) {
            result = OrderSyncTaskService.sendOrderPlanAndAwaitImportAck(
                database,
                manager,
                peer.profile.sn,
                plan,
                token,
                validateExecution,
            )
        }
    }
    if (!result.completed) {
        CoreLogger.w(
            "OrderSyncTaskService",
            "order sync commit ACK failed orderId=$orderId peer=${peer.profile.sn} retryable=${result.retryable} reason=${result.message}",
        )
    }
    // After a retry, this is the second attempt's result, and the first one is discarded.
    return result
}
