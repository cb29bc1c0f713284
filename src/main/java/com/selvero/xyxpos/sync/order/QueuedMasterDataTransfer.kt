/*
 * Runs one queued master data transfer. Retries first wait a backoff delay. The manager, local
 * config, shop scope, source serial and target peer are then checked again. If all still hold, a
 * forced initial master data send goes to the target peer. Stale intents are dropped with a log,
 * and missing parts end the transfer without one.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun queuedMasterDataTransfer(intent: MasterDataTransferIntent) {
    // Attempt 0 sends at once, and each later attempt waits masterDataRetryDelayMillis for that
    // attempt count.
    if (intent.retryAttempt > 0) {
        val delayMillis = masterDataRetryDelayMillis(intent.retryAttempt)
        CoreLogger.i(
            "OrderSyncTaskService",
            "master data retry scheduled target=${intent.key.targetSn} attempt=${intent.retryAttempt} delayMillis=$delayMillis"
        )
        delay(delayMillis)
    }
    // A missing manager or local config ends the transfer quietly, with no log.
    val manager = OrderSyncTaskService.ensureManager() ?: return
    val currentConfig = OrderSyncTaskService.localConfig ?: return
    // Cancellation must propagate; any other failure means the shop scope changed.
    val scopeValid = try {
        ShopDataScope.requireUnchanged(intent.key.shopToken)
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        false
    }
    // The transfer is also dropped when this device's serial no longer matches the intent's source
    // serial.
    if (!scopeValid || currentConfig.sn != intent.key.sourceSn) {
        CoreLogger.i(
            "OrderSyncTaskService",
            "drop queued master data transfer because scope changed target=${intent.key.targetSn}"
        )
        return
    }
    // Returns without logging when the target serial is not among the current business peers.
    val peer = manager.businessPeers.firstOrNull { it.profile.sn == intent.key.targetSn } ?: return
    OrderSyncTaskService.sendInitialMasterDataIfNeeded(
        manager = manager,
        peer = peer,
        force = true,
        transferPurpose = intent.purpose,
        sourceBatchNo = intent.sourceBatchNo,
        shopToken = intent.key.shopToken,
        dataSyncMode = intent.syncMode,
        distributionScope = intent.distributionScope,
        fullDistributionReason = intent.fullDistributionReason,
        sourceDataRevision = intent.sourceRevision,
        snapshotSentAt = intent.snapshotSentAt,
        retryAttempt = intent.retryAttempt
    )
}
