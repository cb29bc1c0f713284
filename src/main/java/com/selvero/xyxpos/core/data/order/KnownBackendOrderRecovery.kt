/*
 * Recovers one known backend order and then rebuilds the shop's approval queue from the database.
 * The fetch must return APPLIED or UNCHANGED before anything else runs. For a stored non-terminal
 * order, each pending backend H5 detail is then replayed under a per-detail lock, and pending
 * approval snapshots are backfilled. recoverySource.requireCurrent is checked between steps,
 * inside each lock and during the backfill. The result pairs the fetch projection with a flag that
 * stays true only when the order was found or voided and every replay and the backfill succeeded.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

internal class KnownBackendOrderRecovery(
    private val database: CoreRoomDatabase,
    private val orderId: Long,
    private val recoverySource: BackendOrderRecoverySource
) {
    suspend fun recover(): BackendOrderRecoveryResult {
        val shopToken = recoverySource.identity.token
        val fetchResult = OrderApproveQueueManager.ensureKnownBackendOrder(database, orderId, recoverySource)
        recoverySource.requireCurrent()
        // Any other disposition ends recovery here, without reloading the queue, and reports
        // pending approvals as not recovered.
        if (fetchResult.disposition !in setOf(
                BackendOrderProjectionDisposition.APPLIED,
                BackendOrderProjectionDisposition.UNCHANGED
            )
        ) {
            return BackendOrderRecoveryResult(fetchResult, pendingApprovalsRecovered = false)
        }

        var recoveryApplied = true
        val orderInfo = database.orderInfoDao().getByIdForShop(orderId, shopToken.shopId)
        // A missing row still counts as recovered when OrderVoidStore reports the order deleted
        // for this shop.
        val orderRecovered = orderInfo != null || OrderVoidStore.isDeleted(database, shopToken.shopId, orderId)
        recoveryApplied = recoveryApplied && orderRecovered
        // Terminal orders, and voided orders with no row, skip detail replay and backfill and go
        // straight to the queue reload.
        if (orderInfo != null && !OrderLifecycleStatus.requireFromStorageValue(orderInfo.orderStatus).isTerminal()) {
            // Captured once before the loop, and each detail is checked against this same
            // authority inside its lock. With no authority, recovery returns before touching any
            // detail or reloading the queue.
            val projectionAuthority = OrderApproveQueueManager.currentBackendProjectionAuthorityOrNull(shopToken)
                ?: return BackendOrderRecoveryResult(fetchResult, pendingApprovalsRecovered = false)
            database.orderInfoDetailDao()
                .getByOrderId(orderId, shopToken.shopId)
                .filter {
                    // Only details still at INIT whose source and sourceSn the time policy treats
                    // as backend H5 are replayed.
                    it.approveStatus == "INIT" &&
                        OrderApprovalTimePolicy.isBackendH5(it.source, it.sourceSn)
                }
                .forEach { detail ->
                    val detailId = requireNotNull(detail.id)
                    // Cancellation is propagated; any other failure is recorded for this detail only.
                    val outcome = try {
                        Result.success(
                            OrderApproveQueueManager.approvalRefreshGate.runExclusive(shopToken.shopId to detailId) {
                                recoverySource.requireCurrent()
                                OrderApproveQueueManager.requireBackendProjectionAuthorityCurrent(
                                    shopToken,
                                    projectionAuthority
                                )
                                // Page notification is off here because the queue is reloaded from
                                // the database once, after all details and the backfill.
                                OrderApproveQueueManager.processRemoteApprovalDetailLocked(
                                    database = database,
                                    incomingDetail = detail,
                                    expectedScope = shopToken,
                                    notifyPageAfterCommit = false,
                                    writeAuthority = projectionAuthority,
                                    recoverySource
                                )
                            }
                        )
                    } catch (error: Throwable) {
                        if (error is CancellationException) throw error
                        Result.failure(error)
                    }
                    outcome
                        .onSuccess { result ->
                            CoreLogger.i(
                                "ApproveQueue",
                                "未结算订单批次恢复 orderId=$orderId detailId=$detailId result=$result"
                            )
                            // Example: if three eligible details return APPLIED, then UNCHANGED,
                            // then throw, the flag goes true, true, then false from the failure
                            // branch.
                            recoveryApplied = recoveryApplied && result.disposition in setOf(
                                BackendOrderProjectionDisposition.APPLIED,
                                BackendOrderProjectionDisposition.UNCHANGED
                            )
                        }
                        .onFailure {
                            recoveryApplied = false
                            CoreLogger.e(
                                "ApproveQueue",
                                "未结算订单批次恢复失败 orderId=$orderId detailId=$detailId",
                                it
                            )
                        }
                }
            recoverySource.requireCurrent()
            // A backfill failure other than cancellation is logged and only clears the flag, so
            // the queue is still reloaded below.
            try {
                OrderApproveQueueManager.backfillPendingApprovalSnapshotsFromCommittedOrder(
                    database,
                    orderId,
                    shopToken,
                    recoverySource::requireCurrent
                )
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                recoveryApplied = false
                CoreLogger.e(
                    "ApproveQueue",
                    "未结算订单展示补齐失败 orderId=$orderId scope=$shopToken",
                    error
                )
            }
        }
        recoverySource.requireCurrent()
        // Runs whatever the detail and backfill outcomes were, and one more check follows before
        // the result is returned.
        OrderApproveQueueManager.loadFromDatabase(database, shopToken, recoverySource)
        recoverySource.requireCurrent()
        return BackendOrderRecoveryResult(
            projection = fetchResult,
            pendingApprovalsRecovered = recoveryApplied
        )
    }
}
