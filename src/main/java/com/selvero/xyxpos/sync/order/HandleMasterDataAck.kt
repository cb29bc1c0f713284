/*
 * Finishes a master data transfer after its ACK. If the shop scope still matches the transfer's
 * token, the target serial is added to initializedMasterDataPeerSns and logged. Any failure in
 * these steps is logged instead of thrown.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.task.SyncDataTaskResult

internal fun handleMasterDataAck(
    completedMasterDataTransfer: OrderSyncTaskService.CompletedMasterDataTransfer,
    masterDataTargetSn: String?,
    result: SyncDataTaskResult,
    service: OrderSyncTaskService
) {
    val postAckAction = completedMasterDataTransfer.intent
    try {
        ShopDataScope.requireUnchanged(postAckAction.key.shopToken)
        // A null target leaves the set untouched.
        masterDataTargetSn?.let(
            OrderSyncTaskService.initializedMasterDataPeerSns::add
        )
        CoreLogger.i(
            "OrderSyncTaskService",
            "master data ACK complete target=$masterDataTargetSn purpose=${postAckAction.purpose}"
        )
    } catch (t: Throwable) {
        CoreLogger.e(
            "OrderSyncTaskService",
            "master data post-ACK action failed taskId=${result.taskId} purpose=${postAckAction.purpose}",
            t
        )
    } finally {
        // This runs on both success and failure, so a queued latest transfer returned by
        // resolveMasterDataSuccessFollowUp is still passed to enqueueQueuedMasterDataTransfer.
        resolveMasterDataSuccessFollowUp(
            completedMasterDataTransfer.queuedLatest
        )?.let(service::enqueueQueuedMasterDataTransfer)
    }
}
