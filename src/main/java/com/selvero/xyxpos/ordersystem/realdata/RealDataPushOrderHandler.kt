/*
 * Handles one backend order push and returns true to acknowledge it or false to ask for a retry.
 * It resolves the order id and event type from the message, then picks a projection mode through
 * BackendOrderPushProjectionPolicy and runs the projector with the message content. The projector
 * is a parameter; its default routes each mode to a matching OrderApproveQueueManager refresh.
 * Every log call is wrapped, so a logging failure cannot change the result.
 */
package com.selvero.xyxpos.ordersystem.realdata

import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.order.BackendOrderProjectionDisposition
import com.selvero.xyxpos.core.data.order.BackendOrderProjectionResult
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.push.BackendPushMessage

/**
 * 后端订单推送消息处理器。
 *
 * 解析订单号与事件类型，按投影模式刷新本地订单。
 */
object RealDataPushOrderHandler {

    private const val TAG = "BackendOrderPush"

    // 缺少订单号的消息直接确认；投影结果要求重试时返回 false，否则确认消息，
    // 已应用的订单再通知远端订单导入监听方。
    suspend fun handle(
        message: BackendPushMessage,
        writeAuthority: GoodsInventoryWriteAuthority,
        projector: suspend (
            orderId: Long,
            content: String,
            writeAuthority: GoodsInventoryWriteAuthority,
            mode: BackendOrderPushProjectionMode
        ) -> BackendOrderProjectionResult = { orderId, content, authority, mode ->
            when (mode) {
                // The default maps each of the three modes to its own refresh call and passes the
                // order id, content and write authority through unchanged.
                BackendOrderPushProjectionMode.INVENTORY_REQUIRED ->
                    OrderApproveQueueManager.refreshOrderFromBackendPush(orderId, content, authority)

                BackendOrderPushProjectionMode.FINANCIAL_ONLY ->
                    OrderApproveQueueManager.refreshOrderFinancialStateFromBackendPush(orderId, content, authority)

                BackendOrderPushProjectionMode.CLASSIFY_FROM_SNAPSHOT ->
                    OrderApproveQueueManager.refreshUnclassifiedOrderFromBackendPush(orderId, content, authority)
            }
        }
    ): Boolean {
        val orderId = BackendPushPayloadResolver.resolveOrderId(message)
            ?: run {
                logBestEffort {
                    CoreLogger.w(
                        TAG,
                        "stage=order_ignored batchNo=${message.batchNo} reason=order_id_missing action=${message.action.name} target=${message.target} api=${message.api}"
                    )
                }
                // The message is acknowledged rather than retried, because the message itself
                // carries no order id to refresh.
                return true
            }
        // Both the payload's event value and the message action are passed, so the event type can
        // come from either.
        val eventType = BackendOrderPushEventType.fromValue(
            value = BackendPushPayloadResolver.resolveOrderEvent(message),
            action = message.action
        )
        logBestEffort {
            CoreLogger.i(
                TAG,
                "stage=order_refresh_begin batchNo=${message.batchNo} orderId=$orderId event=$eventType action=${message.action.name}"
            )
        }

        // The projection mode is derived only from the resolved event type.
        val result = projector(
            orderId,
            message.content,
            writeAuthority,
            BackendOrderPushProjectionPolicy.resolve(eventType)
        )
        if (!result.shouldAcknowledgeMessage) {
            logBestEffort {
                CoreLogger.w(
                    TAG,
                    "stage=order_refresh_retry batchNo=${message.batchNo} orderId=$orderId event=$eventType code=${result.code}"
                )
            }
            // A false return asks for a retry; no listeners are notified on this path.
            return false
        }

        // Only an APPLIED disposition triggers the remote-import notification; other acknowledged
        // dispositions complete silently.
        if (result.disposition == BackendOrderProjectionDisposition.APPLIED) {
            OrderSyncBridge.notifyRemoteOrderImportedListenersOnly(orderId)
        }
        logBestEffort {
            CoreLogger.i(
                TAG,
                "stage=order_refresh_completed batchNo=${message.batchNo} orderId=$orderId event=$eventType disposition=${result.disposition} code=${result.code}"
            )
        }
        return true
    }

    private inline fun logBestEffort(block: () -> Unit) {
        // Any exception thrown while building or writing a log line is discarded, so logging never
        // affects acknowledgement.
        runCatching { block() }
    }
}
