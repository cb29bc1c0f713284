/*
 * Replays the business outbox in an endless loop that is paced by a backoff delay. It starts only
 * after database init, the startup frame and a further 7 seconds. Each round replays only when
 * there is a sync manager with a ready role decision, a current shop and at least one business
 * peer. A wakeup restarts replay from the start and resets the delay to 5 seconds.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.kds.KdsOrderNoticeProducer
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.message.BusinessOutboxReplayResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** 周期性补发业务 outbox；被唤醒时从头重新补发并重置退避。 */
internal suspend fun CoroutineScope.businessOutboxReplayLoop() {
    CoreDatabaseManager.awaitInitialized()
    CoreFirstFrameGate.awaitStartupDestinationFrame()
    delay(7_000L)
    var acknowledgedCount = 0
    var currentDelayMillis = 5_000L
    while (true) {
        val manager = OrderSyncTaskService.syncManager
        val replayReady = manager != null &&
            manager.latestRoleDecision?.ready == true &&
            ShopDataScope.currentShopIdOrNull() != null &&
            manager.businessPeers.isNotEmpty()
        val replayResult = if (replayReady) {
            try {
                val estimatedShopToken = ShopDataScope.captureToken()
                // 补发前先恢复待处理的 KDS 订单通知
                KdsOrderNoticeProducer.recoverPending(
                    CoreDatabaseManager.database,
                    estimatedShopToken,
                )
                OrderSyncTaskService.businessMessageManager.replayPendingMessagesWithResult(8)
            } catch (e: Throwable) {
                // Cancellation is rethrown so the loop stops with its scope; any other failure is
                // logged and treated as an empty result.
                if (e is CancellationException) throw e
                CoreLogger.e("OrderSyncTaskService", "periodic business outbox replay failed", e)
                BusinessOutboxReplayResult()
            }
        } else {
            BusinessOutboxReplayResult()
        }
        // Acknowledged counts add up across the pages of one pass, and the delay and count change
        // only once no pages remain.
        acknowledgedCount += replayResult.acknowledgedCount
        val nextDelayMillis = BusinessOutboxReplayBackoffPolicy.nextDelayMillis(
            currentDelayMillis,
            acknowledgedCount,
            replayReady,
            replayResult.hasMorePages,
        )
        if (!replayResult.hasMorePages) {
            currentDelayMillis = nextDelayMillis
            acknowledgedCount = 0
        }
        // The wait lasts at most nextDelayMillis, and a true result is handled as a wakeup that
        // restarts the pass.
        val requestedByWakeup = OrderSyncTaskService.businessOutboxReplayWakeup.await(nextDelayMillis)
        if (requestedByWakeup) {
            OrderSyncTaskService.businessMessageManager.requestReplayFromStart()
            acknowledgedCount = 0
            currentDelayMillis = 5_000L
        }
    }
}
