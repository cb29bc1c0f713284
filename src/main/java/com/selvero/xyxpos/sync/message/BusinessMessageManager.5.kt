package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.app.CorePageTransitionGate
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

class BusinessMessageManager internal constructor(
    private val localShopIdProvider: () -> Long?,
    private val incomingProcessingGate: suspend (
        BusinessMessage,
        suspend () -> Unit
    ) -> Unit,
    private val withUnchangedShopScope: (
        ShopDataScopeToken,
        () -> Unit
    ) -> Unit,
    private val dependencyProcessingGate: BusinessMessageDependencyGate
) {
    private companion object

    /**
     * Runs one incoming message through its matched handlers, sends the ACK once
     * receipt has been marked, and then runs each handler's post-receipt step.
     */
    private suspend fun processIncomingMessage(
        message: BusinessMessage,
        matchedHandlers: List<BusinessMessageHandler>
    ) {
        // Only handlers can flip this flag through markAckRequired, so a failure before any
        // handler marks receipt means no ACK is sent.
        var ackRequired = false
        val markAckRequired = { ackRequired = true }
        // This wait sits outside the try, so a failure or cancellation here reaches the caller
        // instead of being logged.
        if (shouldYieldForPageTransition(message.type)) {
            CorePageTransitionGate.awaitTransitionIdle()
        }
        try {
            requireReceivedRuntime(message)
            when {
                executesHandlerOutsideSharedBoundary(message.type) -> {
                    dependencyProcessingGate.runExclusive(message) {
                        incomingProcessingGate(message) {
                            // Receipt is checked again after both gates are entered, because
                            // waiting on them may let that state change.
                            requireReceivedRuntime(message)
                        }
                    }
                    // The handler body itself runs after the exclusive gate step
                    // above, outside the shared boundary.
                    processIncomingMessageWithinVersionBoundary(
                        message = message,
                        matchedHandlers = matchedHandlers,
                        markAckRequired = markAckRequired,
                        crossBoundary = true
                    )
                }

                // For these types the whole boundary step, handlers included, runs inside the
                // exclusive gate.
                shouldSerializeBySource(message.type) -> {
                    dependencyProcessingGate.runExclusive(message) {
                        processWithinVersionBoundary(
                            message = message,
                            manager = this@BusinessMessageManager,
                            matchedHandlers = matchedHandlers,
                            markAckRequired = markAckRequired
                        )
                    }
                }

                else -> processWithinVersionBoundary(
                    message = message,
                    manager = this@BusinessMessageManager,
                    matchedHandlers = matchedHandlers,
                    markAckRequired = markAckRequired
                )
            }
        } catch (throwable: CancellationException) {
            // Rethrown so the Throwable catch below never swallows coroutine cancellation.
            throw throwable
        } catch (throwable: Throwable) {
            // The failure is only logged; the ACK below still depends on
            // whether receipt was marked.
            CoreLogger.e(
                tag = "BusinessMessageManager",
                message = "业务消息本轮处理未完成，未确认收件 message=$message",
                throwable = throwable
            )
        }
        // Acknowledge only once receipt has been marked.
        if (!ackRequired) return
        // A failed ACK is only logged, so the post-receipt steps below still run.
        try {
            sendBusinessMessageAck(message)
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Throwable) {
            CoreLogger.e(
                tag = "BusinessMessageManager",
                message = "业务消息已处理，ACK 发送失败，来源重传时继续确认 message=$message",
                throwable = throwable
            )
        }
        // Each handler is isolated: one that throws is logged and the rest still run.
        matchedHandlers.forEach { handler ->
            try {
                handler.afterReceiptCommitted(message)
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Throwable) {
                CoreLogger.e(
                    tag = "BusinessMessageManager",
                    message = "业务消息收件已提交，后续收尾未完成 message=$message",
                    throwable = throwable
                )
            }
        }
    }

    private suspend fun processWithinVersionBoundary(
        message: BusinessMessage,
        manager: BusinessMessageManager,
        matchedHandlers: List<BusinessMessageHandler>,
        markAckRequired: () -> Unit
    ) {
        // Heartbeats skip the database-generation gate and are checked against the current shop
        // instead.
        if (message.type == BusinessMessageType.DEVICE_HEARTBEAT ||
            message.type == BusinessMessageType.DEVICE_HEARTBEAT_ACK
        ) {
            val messageShopId = message.shopId
            val localShopId = manager.localShopIdProvider.invoke()
            // A missing local shop also rejects the message; the exception is logged by the caller
            // and no ACK follows, since no handler has run.
            if (localShopId == null || messageShopId != localShopId) {
                throw IllegalArgumentException("Device heartbeat scope changed while queued")
            }
            // A queued heartbeat is only handled while the local shop and the
            // shop scope it was received under are unchanged.
            manager.withUnchangedShopScope(requireNotNull(message.receivedShopScopeToken)) {}
            manager.processIncomingMessageWithinVersionBoundary(
                message = message,
                matchedHandlers = matchedHandlers,
                markAckRequired = markAckRequired
            )
            return
        }
        // Only these types run their handlers inside incomingProcessingGate.
        val crossBoundary = referencesBusinessDatabaseGeneration(message.type)
        if (crossBoundary) {
            manager.incomingProcessingGate(message) {
                manager.processIncomingMessageWithinVersionBoundary(
                    message = message,
                    matchedHandlers = matchedHandlers,
                    markAckRequired = markAckRequired,
                    crossBoundary = true
                )
            }
        } else {
            manager.processIncomingMessageWithinVersionBoundary(
                message = message,
                matchedHandlers = matchedHandlers,
                markAckRequired = markAckRequired
            )
        }
    }

}
