/*
 * Applies a backend approval push for one detail id. Inside an exclusive gate keyed by the
 * captured shop id and the detail id, it checks write authority, loads the local detail and picks
 * one of three paths. An absent or INIT detail gets its process order refreshed and is then
 * reprocessed. A PASS detail from a backend H5 source gets its approved order reconciled. Any
 * other status is logged and reported unchanged. Failures other than cancellation are logged and
 * turned into a result instead of being thrown.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Holds one pushed message: the detail id, the authority that gates inventory writes, and the raw
 * pushed payload.
 */
internal class RefreshApprovalFromBackendAction(
    private val detailId: Long,
    private val writeAuthority: GoodsInventoryWriteAuthority,
    private val pushedContent: String
) {
    suspend operator fun invoke(
        scope: CoroutineScope
    ): BackendOrderProjectionResult {
        // Captured once, so the gate key, the authority check and every DAO lookup use the same
        // shop scope.
        val generation = ShopDataScope.captureToken()
        val queueEntry = OrderApproveQueueManager.approvalRefreshGate.runExclusive(
            generation.shopId to detailId
        ) {
            try {
                // Runs before any database read; if it throws, the catch below converts the
                // failure into a result.
                OrderApproveQueueManager.requireBackendProjectionAuthorityCurrent(
                    generation,
                    writeAuthority
                )
                val db = CoreDatabaseManager.getDatabase()
                val dao = db.orderInfoDetailDao()
                val detail = dao.getById(detailId, generation.shopId)
                if (detail == null || detail.approveStatus == "INIT") {
                    // Sources are tried in order, first the local order id, then the pushed
                    // payload, then a remote fetch; an id of 0, for example, fails takeIf and
                    // falls through to the next source, and if all three yield null the push is
                    // ignored.
                    val pushedOrderId = detail?.orderId
                        ?.takeIf { it > 0L }
                        ?: with(OrderApproveQueueManager) { pushedContent.explicitProcessOrderIdOrNull() }
                        ?: OrderApproveQueueManager.fetchRemoteApprovalOrderId(
                            detailId,
                            generation,
                            writeAuthority
                        )
                        ?: return@runExclusive BackendOrderProjectionResult.ignored(
                            "BACKEND_PROCESS_ORDER_ID_UNAVAILABLE"
                        )
                    val refresh = OrderApproveQueueManager.fetchAndSaveOrderDetail(
                        database = db,
                        orderId = pushedOrderId,
                        pushedContent = pushedContent,
                        notifyPageAfterCommit = true,
                        writeAuthority = writeAuthority,
                        requiresInventoryProjection = false
                    )
                    // A stale-revision result is returned whatever its disposition, so it never
                    // reaches approval processing.
                    if (refresh.code == "BACKEND_ORDER_STALE_REVISION") {
                        return@runExclusive refresh
                    }
                    // Only an APPLIED or UNCHANGED refresh goes on; any other disposition is
                    // returned as-is.
                    if (refresh.disposition !in setOf(
                            BackendOrderProjectionDisposition.APPLIED,
                            BackendOrderProjectionDisposition.UNCHANGED
                        )
                    ) {
                        return@runExclusive refresh
                    }
                    // The detail is read again instead of reusing the earlier value, which was
                    // null or INIT; if it is still missing, the result is unchanged, not a
                    // failure.
                    return@runExclusive OrderApproveQueueManager.processRemoteApprovalDetailLocked(
                        database = db,
                        incomingDetail = dao.getById(detailId, generation.shopId)
                            ?: return@runExclusive BackendOrderProjectionResult.unchanged(
                                "BACKEND_PROCESS_DETAIL_ABSENT"
                            ),
                        expectedScope = generation,
                            notifyPageAfterCommit = true,
                            writeAuthority = writeAuthority
                        )
                }
                // Unlike the exact INIT match above, PASS is compared case-insensitively.
                if ("PASS".equals(detail.approveStatus, ignoreCase = true) &&
                    OrderApprovalTimePolicy.isBackendH5(detail.source, detail.sourceSn)
                ) {
                    val orderId = detail.orderId
                        ?: return@runExclusive BackendOrderProjectionResult.ignored(
                            "BACKEND_PROCESS_ORDER_ID_UNAVAILABLE"
                        )
                    return@runExclusive OrderApproveQueueManager.reconcileApprovedBackendOrder(
                        db,
                        orderId,
                        generation,
                        notifyPageAfterCommit = true,
                        writeAuthority = writeAuthority
                    ).also { result ->
                        if (result.shouldAcknowledgeMessage) {
                            // The queue entry is dropped only when the result says the message may
                            // be acknowledged.
                            OrderApproveQueueManager.remove(detailId)
                        }
                    }
                }
                CoreLogger.i(
                    "ApproveQueue",
                    "忽略已处理审核的延迟通知 detailId=$detailId status=${detail.approveStatus}"
                )
                // Reached for statuses other than INIT, and for PASS from sources that are not
                // backend H5, all of which are treated as already handled.
                BackendOrderProjectionResult.unchanged("BACKEND_PROCESS_ALREADY_TERMINAL")
            } catch (throwable: Throwable) {
                // Rethrown so coroutine cancellation still propagates instead of becoming a
                // result.
                if (throwable is CancellationException) throw throwable
                CoreLogger.e("ApproveQueue", "MQTT审核批次处理失败 detailId=$detailId", throwable)
                OrderApproveQueueManager.classifyBackendProjectionFailure(throwable)
            }
        }

        return queueEntry
    }
}
