/*
 * Applies a backend cancellation of one approval detail to the local database and reports the
 * outcome as a cancellation projection. Work runs exclusively per shop and detail id through the
 * approval refresh gate and is checked against the backend projection authority before the
 * transaction. The transaction runs while the shop scope is held unchanged, with the projection
 * fence checked at its start and end. Inside it, the detail is either left alone on a source
 * conflict or marked CANCEL, and its audit snapshot and continuation rows are marked deleted.
 * After commit, the queue entry may be removed and the result is logged; other failures are logged
 * and classified into a failure projection instead of thrown.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException

internal class OrderApproveQueueManagerCancelApprovalFromBackend(
    private val expectedScope: ShopDataScopeToken,
    private val detailId: Long,
    private val writeAuthority: GoodsInventoryWriteAuthority,
    private val recoverySource: BackendOrderRecoverySource,
) {
    suspend operator fun invoke(scope: CoroutineScope): BackendApprovalCancellationProjection {
        // The gate key is the pair of shop id and detail id, so exclusivity applies per detail
        // within a shop.
        return OrderApproveQueueManager.approvalRefreshGate.runExclusive(expectedScope.shopId to detailId) {
            runCatching {
                // A non-positive detail id fails here and is caught below, so the caller gets a
                // classified failure projection rather than an exception.
                require(detailId > 0L) { "后台取消审核缺少有效批次编号" }
                OrderApproveQueueManager.requireBackendProjectionAuthorityCurrent(
                    expectedScope,
                    writeAuthority,
                    recoverySource,
                )
                // These vars carry the transaction's outcome out of the block; when it returns
                // normally, exactly one of ignoredCode and committedProjection is set.
                var cancelledOrderId: Long? = null
                var cancelledTerminalStatus: OrderApprovalStatus? = null
                var ignoredCode: String? = null
                var committedProjection: BackendOrderProjectionResult? = null
                val database = CoreDatabaseManager.getDatabase()
                ShopDataScope.withUnchanged(expectedScope) {
                    database.runInTransaction {
                        // The fence is checked here and again after the writes, so the writes sit
                        // between two fence checks in the same transaction.
                        OrderApproveQueueManager.requireBackendProjectionFenceInCurrentTransaction(
                            writeAuthority,
                            recoverySource,
                        )
                        val orderDao = database.orderInfoDetailDao()
                        val detail = orderDao.getById(detailId, expectedScope.shopId)
                        val snapshotOrderId = database.orderAuditRequestSnapshotDao()
                            .getByDetailIds(listOf(detailId), expectedScope.shopId)
                            .firstOrNull()
                            ?.orderId
                        // The local detail's order id wins; the audit snapshot is the fallback.
                        val capturedOrderId = detail?.orderId?.takeIf { it > 0L }
                            ?: snapshotOrderId?.takeIf { it > 0L }
                        cancelledOrderId = capturedOrderId
                        // A detail whose source is not backend H5 is not cancelled, but an already
                        // terminal status is still captured so the queue entry gets removed after
                        // commit.
                        if (detail != null && !OrderApprovalTimePolicy.isBackendH5(detail.source, detail.sourceSn)) {
                            val status = OrderApprovalStatus.fromValue(detail.approveStatus)
                            cancelledTerminalStatus = status?.takeIf(OrderApprovalStatus::isTerminal)
                            ignoredCode = "BACKEND_CANCEL_SOURCE_CONFLICT"
                            return@runInTransaction
                        }
                        // From here the cancellation counts as terminal even if no row changes, so
                        // the queue entry is removed once the transaction commits.
                        cancelledTerminalStatus = OrderApprovalStatus.CANCEL
                        // A missing detail gives unchanged with
                        // BACKEND_CANCEL_LOCAL_DETAIL_MISSING, a detail already CANCEL gives
                        // unchanged with BACKEND_CANCEL_ALREADY_APPLIED, and any other status is
                        // rewritten to CANCEL and reported as applied.
                        val disposition = when {
                            detail == null -> BackendOrderProjectionResult.unchanged(
                                "BACKEND_CANCEL_LOCAL_DETAIL_MISSING",
                            )
                            detail.approveStatus == "CANCEL" ->
                                BackendOrderProjectionResult.unchanged("BACKEND_CANCEL_ALREADY_APPLIED")
                            else -> {
                                orderDao.update(detail.copy(approveStatus = "CANCEL"))
                                BackendOrderProjectionResult.applied()
                            }
                        }
                        committedProjection = disposition
                        // Snapshot and continuation rows are marked deleted in all three cases
                        // above, including when the local detail is missing.
                        database.orderAuditRequestSnapshotDao().markDeletedByDetailIds(
                            listOf(detailId),
                            expectedScope.shopId,
                        )
                        database.orderApprovalContinuationDao().markDeletedByDetailIds(
                            listOf(detailId),
                            expectedScope.shopId,
                        )
                        OrderApproveQueueManager.requireBackendProjectionFenceInCurrentTransaction(
                            writeAuthority,
                            recoverySource,
                        )
                    }
                }
                // Queue removal happens only outside the transaction and only when a terminal
                // status was captured.
                cancelledTerminalStatus?.let { OrderApproveQueueManager.remove(detailId) }
                // An ignored code with a known order id is passed to logBackendProjectionIgnored,
                // whose return becomes the result; with no order id a plain ignored result is
                // built; otherwise the committed projection is required.
                val disposition = ignoredCode?.let { code ->
                    cancelledOrderId
                        ?.let { orderId ->
                            OrderApproveQueueManager.logBackendProjectionIgnored(
                                expectedScope.shopId,
                                orderId,
                                code,
                            )
                        }
                        ?: BackendOrderProjectionResult.ignored(code)
                } ?: checkNotNull(committedProjection) { "后台取消审核缺少投影结论" }
                CoreLogger.i(
                    "ApproveQueue",
                    "后台取消审核已收敛 detailId=$detailId orderId=$cancelledOrderId " +
                        "disposition=${disposition.disposition} code=${disposition.code}",
                )
                BackendApprovalCancellationProjection(
                    disposition,
                    cancelledOrderId,
                    cancelledTerminalStatus,
                )
            }.onFailure {
                // Coroutine cancellation is rethrown instead of being turned into a failure
                // projection.
                if (it is CancellationException) throw it
                CoreLogger.e("ApproveQueue", "后台取消审核处理失败 detailId=$detailId", it)
            }.getOrElse { error ->
                BackendApprovalCancellationProjection(
                    OrderApproveQueueManager.classifyBackendProjectionFailure(error),
                    null,
                    null,
                )
            }
        }
    }
}
