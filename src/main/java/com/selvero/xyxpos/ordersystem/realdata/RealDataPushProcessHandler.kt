/*
 * Routes a backend push message by its trimmed, lowercased target and returns whether the message
 * should be acknowledged. "order_info" goes straight to the order handler. An empty target or
 * "order_info_detail" is first offered to the cancellation handler, then has its process id
 * resolved and is projected into the approval queue. Any other target is logged and returns true.
 * The three collaborators are parameters with defaults, so callers can swap them.
 */
package com.selvero.xyxpos.ordersystem.realdata

import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.order.BackendOrderProjectionResult
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.push.BackendPushMessage

object RealDataPushProcessHandler {
    private const val TAG = "BackendProcessPush"

    suspend fun handle(
        message: BackendPushMessage,
        writeAuthority: GoodsInventoryWriteAuthority,
        cancellationHandler: suspend (
            BackendPushMessage,
            GoodsInventoryWriteAuthority,
        ) -> Boolean? = { pushMessage, authority ->
            RealDataPushApprovalCancellationHandler.handleIfCancelled(pushMessage, authority)
        },
        orderHandler: suspend (
            BackendPushMessage,
            GoodsInventoryWriteAuthority,
        ) -> Boolean = { pushMessage, authority ->
            RealDataPushOrderHandler.handle(pushMessage, authority)
        },
        projector: suspend (
            processId: Long,
            pushContent: String,
            writeAuthority: GoodsInventoryWriteAuthority,
        ) -> BackendOrderProjectionResult = { processId, pushContent, authority ->
            OrderApproveQueueManager.refreshApprovalFromBackend(
                processId,
                authority,
                pushContent,
            )
        },
    ): Boolean {
        // Normalizing first means a target such as " Order_Info " takes the same branch as
        // "order_info".
        val normalizedTarget = message.target.trim().lowercase()
        if (normalizedTarget == "order_info") {
            return orderHandler(message, writeAuthority)
        }
        // Only process-level targets (empty or order detail) continue to the approval refresh.
        when (normalizedTarget) {
            "",
            "order_info_detail",
            -> Unit
            else -> {
                logBestEffort {
                    CoreLogger.w(
                        TAG,
                        "stage=process_ignored batchNo=${message.batchNo} " +
                            "reason=unsupported_target target=${message.target} dataId=${message.dataId}",
                    )
                }
                // An unsupported target returns true, the same result as the missing-process-id
                // case below.
                return true
            }
        }

        // A non-null result from the cancellation handler ends processing with that value, while
        // null falls through to the approval refresh.
        cancellationHandler(message, writeAuthority)?.let { shouldAck ->
            return shouldAck
        }

        val processId = BackendPushPayloadResolver.resolveProcessId(message)
        if (processId == null) {
            logBestEffort {
                CoreLogger.w(
                    TAG,
                    "stage=process_ignored batchNo=${message.batchNo} reason=process_id_missing " +
                        "action=${message.action.name} target=${message.target} api=${message.api}",
                )
            }
            // With no process id there is nothing to refresh, so the message is logged and returns
            // true.
            return true
        }

        logBestEffort {
            CoreLogger.i(
                TAG,
                "stage=process_refresh_begin batchNo=${message.batchNo} processId=$processId " +
                    "action=${message.action.name} target=${message.target}",
            )
        }

        val result = projector(
            processId,
            message.content,
            writeAuthority,
        )

        logBestEffort {
            CoreLogger.i(
                TAG,
                "stage=process_refresh_completed batchNo=${message.batchNo} processId=$processId " +
                    "disposition=${result.disposition} code=${result.code}",
            )
        }

        // The return value comes from the projection result rather than being fixed here, so the
        // refresh outcome decides acknowledgment.
        return result.shouldAcknowledgeMessage
    }

    /**
     * runCatching swallows any exception from the logging block, including one thrown while
     * building the message, so a logging failure never changes what handle returns.
     */
    private inline fun logBestEffort(block: () -> Unit) {
        runCatching(block)
    }
}
