/*
 * Applies a backend push CANCEL action to the local approval queue and reports whether the push
 * message may be acknowledged. It returns null for any non-cancel message. It returns true when
 * the message is finished, whether applied, ignored or rejected as unusable, and false when a
 * projection says it must not be acknowledged yet. The shop scope token is captured once and
 * turned into a recovery source bound to the current coroutine context, and both are passed to
 * every later step. The steps then cancel the approval, refresh the order when the approval
 * reached CANCEL, and schedule a publication of the outcome.
 */
package com.selvero.xyxpos.ordersystem.realdata

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.order.BackendOrderProjectionDisposition
import com.selvero.xyxpos.core.data.order.OrderApprovalStatus
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.push.BackendPushActionType
import com.selvero.xyxpos.core.network.push.BackendPushMessage
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.order.captureBackendOrderRecoverySource
import kotlin.coroutines.coroutineContext

internal object RealDataPushApprovalCancellationHandler {
    suspend fun handleIfCancelled(
        message: BackendPushMessage,
        writeAuthority: GoodsInventoryWriteAuthority
    ): Boolean? {
        if (message.action != BackendPushActionType.CANCEL) return null
        // Without a detail id nothing can be cancelled, so the message is logged and returns true,
        // the same as a finished message.
        val detailId = BackendPushPayloadResolver.resolveProcessId(message)
        if (detailId == null) {
            logBestEffort {
                CoreLogger.w(
                    TAG,
                    "stage=cancel_rejected batchNo=${message.batchNo} reason=detail_id_missing"
                )
            }
            return true
        }
        val scopeToken = ShopDataScope.captureToken()
        // A cancel whose captured scope belongs to a different shop than the write authority is
        // dropped with true, and nothing is written.
        if (scopeToken.shopId != writeAuthority.shopId) {
            logBestEffort {
                CoreLogger.w(
                    TAG,
                    "过滤跨店取消通知 batchNo=${message.batchNo} shopId=${scopeToken.shopId} authority=$writeAuthority"
                )
            }
            return true
        }
        // The recovery source comes from the same scope token and is checked with requireCurrent
        // after the order refresh and before publication.
        val recoverySource = captureBackendOrderRecoverySource(scopeToken)
            .forExecution(coroutineContext)
        val result = OrderApproveQueueManager.cancelApprovalFromBackend(
            detailId = detailId,
            writeAuthority = writeAuthority,
            expectedScope = scopeToken,
            recoverySource = recoverySource
        )
        logBestEffort {
            CoreLogger.i(
                TAG,
                "stage=cancel_projected batchNo=${message.batchNo} detailId=$detailId disposition=${result.projection.disposition} code=${result.projection.code}"
            )
        }
        // Acknowledgement is checked before disposition, so a non-acknowledgeable projection
        // returns false even when IGNORED. An acknowledgeable IGNORED result returns true with no
        // order refresh and no publication.
        if (!result.projection.shouldAcknowledgeMessage) return false
        if (result.projection.disposition == BackendOrderProjectionDisposition.IGNORED) {
            return true
        }
        val terminalStatus = result.terminalStatus
        val projectedOrderId = result.orderId
        var sourceProjectionApplied = false
        // The order is refreshed only when the approval ended in CANCEL and an order id is known.
        // sourceProjectionApplied becomes true only for an APPLIED disposition and later decides
        // broadcastOrderRefresh.
        if (terminalStatus == OrderApprovalStatus.CANCEL && projectedOrderId != null) {
            val sourceResult = OrderApproveQueueManager.refreshUnclassifiedOrderFromBackendPush(
                orderId = projectedOrderId,
                writeAuthority = writeAuthority,
                deferredApprovalDetailId = detailId,
                recoverySource = recoverySource
            )
            recoverySource.requireCurrent()
            sourceProjectionApplied = sourceResult.disposition ==
                BackendOrderProjectionDisposition.APPLIED
            logBestEffort {
                CoreLogger.i(
                    TAG,
                    "stage=cancel_order_projected batchNo=${message.batchNo} orderId=$projectedOrderId disposition=${sourceResult.disposition} code=${sourceResult.code}"
                )
            }
            // If the order refresh may not be acknowledged, the method returns false and skips
            // publication.
            if (!sourceResult.shouldAcknowledgeMessage) return false
        }
        // With no local terminal status, nothing is published, but the message still returns true.
        if (terminalStatus == null) {
            logBestEffort {
                CoreLogger.w(
                    TAG,
                    "stage=cancel_terminal_not_broadcast batchNo=${message.batchNo} detailId=$detailId reason=local_terminal_unavailable"
                )
            }
        } else {
            recoverySource.requireCurrent()
            // The orderId can be null here when the terminal status is not CANCEL.
            OrderSyncTaskService.scheduleBackendApprovalPublication(
                context = CoreDatabaseManager.getDatabase(),
                processId = detailId,
                orderId = projectedOrderId,
                scopeToken = scopeToken,
                recoverySource = recoverySource,
                broadcastOrderRefresh = sourceProjectionApplied
            )
        }
        return true
    }

    /**
     * All logging in this handler goes through here, so an exception thrown while logging cannot
     * change the returned result.
     */
    private fun logBestEffort(block: () -> Unit) {
        runCatching { block() }
    }

    private const val TAG = "BackendApprovalCancel"
}
