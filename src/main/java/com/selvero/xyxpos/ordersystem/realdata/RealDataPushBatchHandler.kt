/*
 * Decides whether a backend push batch can be acknowledged. Messages whose target is not the
 * approval detail target, or whose process id cannot be resolved, are logged as ignored and
 * acknowledged. A non-null result from the cancellation handler is returned as-is. Otherwise the
 * id and pushed content go to the projector, and its shouldAcknowledgeMessage is the answer. Both
 * handlers are injectable suspend lambdas that default to the cancellation handler and the
 * approve-queue refresh.
 */
package com.selvero.xyxpos.ordersystem.realdata

import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.order.BackendOrderProjectionResult
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.push.BackendPushMessage

object RealDataPushBatchHandler {

    private const val TAG = "BackendBatchPush"

    /**
     * Compared case-insensitively, so a target of "ORDER_INFO_DETAIL" is also handled.
     */
    private const val APPROVAL_TARGET = "order_info_detail"

    /**
     * @return `true` 表示可回 ACK，`false` 表示不回 ACK。
     */
    suspend fun handle(
        message: BackendPushMessage,
        writeAuthority: GoodsInventoryWriteAuthority,
        cancellationHandler: suspend (BackendPushMessage, GoodsInventoryWriteAuthority) -> Boolean? =
            { pushMessage, authority ->
                RealDataPushApprovalCancellationHandler.handleIfCancelled(
                    message = pushMessage,
                    writeAuthority = authority,
                )
            },
        projector: suspend (Long, String?, GoodsInventoryWriteAuthority) -> BackendOrderProjectionResult = {
            id,
            content,
            authority,
            ->
            OrderApproveQueueManager.refreshApprovalFromBackend(
                detailId = id,
                writeAuthority = authority,
                pushedContent = content.orEmpty(),
            )
        },
    ): Boolean {
        if (!message.target.equals(APPROVAL_TARGET, ignoreCase = true)) {
            logBestEffort {
                CoreLogger.w(
                    TAG,
                    "stage=batch_ignored batchNo=${message.batchNo} reason=target_unsupported " +
                        "target=${message.target} action=${message.action.name}"
                )
            }
            return true
        }

        // A non-null result means the cancellation path took the message, so projection is
        // skipped; null falls through to the refresh.
        cancellationHandler(message, writeAuthority)?.let { handled ->
            return handled
        }

        val detailId = BackendPushPayloadResolver.resolveProcessId(message)
        if (detailId == null) {
            logBestEffort {
                CoreLogger.w(
                    TAG,
                    "stage=batch_ignored batchNo=${message.batchNo} reason=detail_id_missing " +
                        "target=${message.target} action=${message.action.name}"
                )
            }
            return true
        }

        logBestEffort {
            CoreLogger.i(
                TAG,
                "stage=batch_refresh_begin batchNo=${message.batchNo} detailId=$detailId action=${message.action.name}"
            )
        }
        // The default projector turns a null content into an empty string via orEmpty.
        val result = projector(detailId, message.content, writeAuthority)
        logBestEffort {
            CoreLogger.i(
                TAG,
                "stage=batch_refresh_completed batchNo=${message.batchNo} detailId=$detailId " +
                    "disposition=${result.disposition} code=${result.code}"
            )
        }
        return result.shouldAcknowledgeMessage
    }

    /**
     * Swallows any exception thrown while logging, so a logging failure cannot change the ACK
     * decision.
     */
    private fun logBestEffort(block: () -> Unit) {
        runCatching { block() }
    }
}
