/*
 * Waits 120 seconds and then clears the task's timeout job from OrderSyncTaskService's shared
 * maps. It also clears the task's pending target, and goes on only if that target still equals key
 * and finishMasterDataTransfer returns a transfer. It then logs the timeout and forgets the peer's
 * initialized state if the shop scope is unchanged.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.delay

internal suspend fun masterDataAckTimeout(taskId: String, key: MasterDataTransferKey) {
    delay(120_000L)
    OrderSyncTaskService.masterDataAckTimeoutJobs.remove(taskId)
    // A missing pending target or a different key ends the timeout with no further effect.
    val pendingKey = OrderSyncTaskService.pendingMasterDataTaskTargets.remove(taskId) ?: return
    if (pendingKey != key) {
        return
    }
    val transfer = OrderSyncTaskService.finishMasterDataTransfer(
        key = key,
        envelopeId = taskId,
    ) ?: return
    CoreLogger.w("OrderSyncTaskService", "master data ACK timeout taskId=$taskId target=${key.targetSn} purpose=${transfer.intent.purpose}")
    try {
        ShopDataScope.requireUnchanged(key.shopToken)
        // Forget the peer's initialized state so the next transfer to it starts over.
        OrderSyncTaskService.initializedMasterDataPeerSns.remove(key.targetSn)
    } catch (error: Throwable) {
        CoreLogger.e("OrderSyncTaskService", "master data ACK timeout action failed taskId=$taskId", error)
    } finally {
        resolveMasterDataFailureFollowUp(transfer.intent, transfer.queuedLatest)?.let { followUp ->
            OrderSyncTaskService.enqueueQueuedMasterDataTransfer(followUp)
        }
    }
}
