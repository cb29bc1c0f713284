/*
 * Handles a failed master-data transfer. It first checks that the shop scope still matches the
 * transfer's shop token, and only then removes the target serial number from
 * OrderSyncTaskService.initializedMasterDataPeerSns. Failures in that step are logged and not
 * rethrown. A follow-up transfer, if one is resolved, is always handed back to the service.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.task.SyncDataTaskResult

internal class MasterDataFailureAckAction(
    private val completedTransfer: OrderSyncTaskService.CompletedMasterDataTransfer,
    private val masterDataTargetSn: String?,
    private val result: SyncDataTaskResult,
    private val service: OrderSyncTaskService,
) {
    operator fun invoke() {
        val expectedShopToken = completedTransfer.intent.key.shopToken
        try {
            // This runs before the removal, so a failure here skips the removal and goes straight
            // to the log.
            ShopDataScope.requireUnchanged(expectedShopToken)
            if (masterDataTargetSn != null) {
                OrderSyncTaskService.initializedMasterDataPeerSns.remove(masterDataTargetSn)
            }
        } catch (cause: Throwable) {
            // Any Throwable from the try block ends here, so the scope check and removal never
            // propagate an error out of invoke.
            CoreLogger.e("OrderSyncTaskService", "master data failure ACK action failed taskId=${result.taskId}", cause)
        } finally {
            // The follow-up transfer is scheduled even when the scope check or the logging failed.
            val nextTransfer = resolveMasterDataFailureFollowUp(
                completedTransfer.intent,
                completedTransfer.queuedLatest,
                result.retryable,
            )
            // A null result means no follow-up. Otherwise the next transfer is derived from the
            // intent, queuedLatest and whether the result is retryable.
            if (nextTransfer != null) {
                service.enqueueQueuedMasterDataTransfer(nextTransfer)
            }
        }
    }
}
