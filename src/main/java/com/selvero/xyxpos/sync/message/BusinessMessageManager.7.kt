package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncInboxReservation
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CancellationException

class BusinessMessageManager(
    private val syncManagerProvider: () -> MasterSlaveSyncManager?,
    private val localSnProvider: () -> String,
    private val localEndpointProvider: () -> BusinessMessageEndpoint,
    private val routeResolver: BusinessMessageRouteResolver,
    internal val eventLedger: BusinessMessageEventLedger,
    private val incomingProcessingGate: suspend (
        BusinessMessage,
        suspend () -> Unit,
    ) -> Unit,
    private val onReliableMessagePersisted: () -> Unit,
) {
    private val processedMessageLock = Any()
    private val processedMessages = LinkedHashMap<String, InMemoryMessageReservation>()

    internal fun logHandlerFailure(message: BusinessMessage, throwable: Throwable) {
        CoreLogger.e(TAG, "business message handle failed type=${message.type} message=$message", throwable)
    }

    internal suspend fun persistIncomingAcknowledgement(message: BusinessMessage) {
        // Both values must have been attached on receipt; a message without them fails here before
        // any transaction starts.
        val shopScopeToken = requireNotNull(message.receivedShopScopeToken)
        val database = requireNotNull(message.receivedDatabase)
        ShopScopedDatabaseTransaction.run(
            database,
            shopScopeToken,
            { requireReceivedRuntime(message) },
        ) {
            handleBusinessMessageAck(
                message = message,
                database = database,
                shopScopeToken = shopScopeToken,
            )
        }
    }

    private fun handleBusinessMessageAck(
        message: BusinessMessage,
        database: CoreRoomDatabase,
        shopScopeToken: ShopDataScopeToken,
    ) {
        // A malformed body yields an empty id, which is then ignored with a warning instead of
        // throwing.
        val ackedMessageId = try {
            JSONObject(message.body).optString("messageId")
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            ""
        }
        if (ackedMessageId.isBlank()) {
            CoreLogger.w(TAG, "business message ACK ignored because messageId is empty")
            return
        }
        try {
            eventLedger.markPeerAcknowledged(
                database = database,
                expectedToken = shopScopeToken,
                eventMessageId = ackedMessageId,
                shopId = message.shopId,
                targetSn = message.sourceSn,
            )
            val syncManager = syncManagerProvider()
            val latestRoleDecision = syncManager?.latestRoleDecision
            // Both conditions are needed: this device must not be host, and the ACK must come from
            // the selected master. A missing role decision means no handoff.
            val masterHandoffReady = latestRoleDecision?.localProfile?.isHost == false &&
                latestRoleDecision?.selectedMasterPeer?.profile?.sn == message.sourceSn
            if (masterHandoffReady) {
                // Only audit request types move to the master; other acknowledged events stay the
                // local device's responsibility.
                eventLedger.transferOutgoingResponsibilityToMaster(
                    database = database,
                    expectedToken = shopScopeToken,
                    eventMessageId = ackedMessageId,
                    shopId = message.shopId,
                    localSn = localSnProvider(),
                    masterSn = message.sourceSn,
                    transferableEventTypes = transferableBusinessEventTypes,
                )
            }
        } catch (error: Throwable) {
            // Ledger errors are logged and swallowed so one bad ACK does not fail the caller;
            // cancellation still propagates.
            if (error is CancellationException) throw error
            CoreLogger.e(
                TAG,
                "business message ACK persist failed messageId=$ackedMessageId message=$message",
                error,
            )
        }
    }

    private fun sendBusinessMessageAck(message: BusinessMessage) {
        // The relaying hop is preferred over the original sender; with both blank no ACK is sent.
        val targetSn = message.receivedFromSn
            ?.takeIf { it.isNotBlank() }
            ?: message.sourceSn.takeIf { it.isNotBlank() }
            ?: return
        dispatch(
            BusinessMessage(
                messageId = UUID.randomUUID().toString(),
                type = BusinessMessageType.BUSINESS_MESSAGE_ACK,
                shopId = message.shopId,
                0L,
                sourceSn = localSnProvider(),
                sourceEndpoint = localEndpointProvider(),
                targetSns = setOf(targetSn),
                businessId = message.messageId,
                body = JSONObject()
                    .put("messageId", message.messageId)
                    .put("processedAtMillis", System.currentTimeMillis())
                    .toString(),
                requiresAck = false,
            ),
        )
    }

    internal fun reserveInMemoryMessage(messageId: String): SyncInboxReservation {
        // A blank id cannot be deduplicated, so it is always handed out without being recorded.
        if (messageId.isBlank()) return SyncInboxReservation.ACQUIRED
        val nowMillis = System.currentTimeMillis()
        return synchronized(processedMessageLock) {
            val staleBefore = nowMillis - IN_MEMORY_MESSAGE_RETENTION_MILLIS
            // Stale entries are pruned before the lookup, so a duplicate arriving more than ten
            // minutes after its reservation was last updated is ACQUIRED again and handled a
            // second time.
            processedMessages.entries.removeAll { it.value.updatedAtMillis < staleBefore }
            val existing = processedMessages[messageId]
            if (existing == null) {
                processedMessages[messageId] = InMemoryMessageReservation(nowMillis, processed = false)
                // Evicts in insertion order; re-putting an existing key in
                // markInMemoryMessageProcessed keeps its original slot, so processed entries still
                // leave oldest-first.
                while (processedMessages.size > IN_MEMORY_MESSAGE_CAPACITY) {
                    val firstKey = processedMessages.keys.firstOrNull() ?: break
                    processedMessages.remove(firstKey)
                }
                SyncInboxReservation.ACQUIRED
            } else if (existing.processed) {
                SyncInboxReservation.ALREADY_PROCESSED
            } else {
                // An unprocessed reservation means another handler still owns this id; callers
                // must not treat BUSY as a duplicate to drop.
                SyncInboxReservation.BUSY
            }
        }
    }

    /**
     * Resetting updatedAtMillis here starts the ten-minute retention from completion, and it
     * re-adds the entry even if eviction already dropped it.
     */
    internal fun markInMemoryMessageProcessed(messageId: String) {
        if (messageId.isBlank()) return
        synchronized(processedMessageLock) {
            processedMessages[messageId] = InMemoryMessageReservation(
                updatedAtMillis = System.currentTimeMillis(),
                processed = true,
            )
        }
    }

    /**
     * Removing the reservation lets a later redelivery of the same id be ACQUIRED and retried.
     */
    internal fun releaseInMemoryMessage(messageId: String) {
        if (messageId.isBlank()) return
        synchronized(processedMessageLock) {
            processedMessages.remove(messageId)
        }
    }

    private fun resolveTargetSns(
        syncManager: MasterSlaveSyncManager,
        message: BusinessMessage,
    ): List<String> {
        return if (message.type == BusinessMessageType.SHOP_SYNC_CREDENTIALS) {
            // 下发店铺后端凭据必须按显式接收设备发送，不能按历史业务事件关联关系推断。
            message.targetSns.toList()
        } else {
            resolveBusinessMessageTargetSns(
                message = message,
                businessPeers = syncManager.businessPeers,
                knownPeers = syncManager.knownPeers,
                routeResolver = routeResolver,
                localIsMaster = syncManager.latestRoleDecision?.localProfile?.isHost,
            )
        }
    }

    private fun canRelayIncomingMessage(message: BusinessMessage): Boolean {
        val syncManager = syncManagerProvider() ?: return false
        val localIsMaster = syncManager.latestRoleDecision?.localProfile?.isHost == true
        return localIsMaster && shouldRelayIncomingBusinessMessage(message.type)
    }

    private fun relayIncomingMessageIfNeeded(message: BusinessMessage) {
        if (!shouldRelayIncomingBusinessMessage(message.type)) return
        val syncManager = syncManagerProvider() ?: return
        val localIsMaster = syncManager.latestRoleDecision?.localProfile?.isHost == true
        if (!localIsMaster) return

        val localSn = localSnProvider()
        val targets = resolveBusinessMessageTargetSns(
            message = message,
            businessPeers = syncManager.businessPeers,
            knownPeers = syncManager.knownPeers,
            routeResolver = routeResolver,
            localIsMaster = localIsMaster,
        )
            .filter { it != message.sourceSn && it != localSn }
        // The backend report state is set explicitly so the relay copy carries the same value the
        // policy check reads.
        val relayMessage = message.copy(targetSns = targets.toSet()).also {
            it.backendReportSatisfiedOnCurrentDevice = message.backendReportSatisfiedOnCurrentDevice
        }
        val backendReportRequired = BusinessMessageBackendReportPolicy.requiresReport(relayMessage)
        val shouldPersistForMasterBackend = message.type == BusinessMessageType.ORDER_AUDIT_REQUEST ||
            backendReportRequired
        // Reliable types are stored even with no peer targets when the master itself owes the
        // backend, such as audit requests or a required report.
        if (requiresPersistentDelivery(message.type) && (targets.isNotEmpty() || shouldPersistForMasterBackend)) {
            persistOutgoing(
                database = checkNotNull(message.receivedDatabase),
                message = relayMessage,
                payloadJson = BusinessMessageCodec.encode(relayMessage),
                targetSns = targets,
                expectedShopToken = checkNotNull(message.receivedShopScopeToken),
            )
        }
        if (targets.isEmpty()) {
            // 没有可中继的 peer 但仍需后端上报时，在主机 ledger 中关闭空的 peer 投递。
            if (backendReportRequired) {
                eventLedger.closeEmptyPeerDeliveryForBackend(
                    database = checkNotNull(message.receivedDatabase),
                    expectedToken = checkNotNull(message.receivedShopScopeToken),
                    eventMessageId = relayMessage.messageId,
                    targetShopId = relayMessage.shopId,
                )
            }
            return
        }
        // Non-reliable types get one direct dispatch; the result is only logged.
        if (!requiresPersistentDelivery(message.type)) {
            val result = dispatch(relayMessage, message.receivedShopScopeToken)
            CoreLogger.i(
                TAG,
                "business message relayed type=${message.type} messageId=${message.messageId} source=${message.sourceSn} targets=${result.targetSns.size} success=${result.successSns.size}",
            )
            return
        }
        // Persisted relays are not dispatched here; the wake-up lets the delivery side send them.
        // A failed wake-up is only logged because the record is already stored.
        try {
            onReliableMessagePersisted()
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            CoreLogger.e(TAG, "中继已持久化，发送唤醒失败 message=$relayMessage", error)
        }
    }

    private companion object {
        const val TAG = "BusinessMessageManager"
        /**
         * 10 * 60 * 1000 = 600,000 ms, ten minutes.
         */
        const val IN_MEMORY_MESSAGE_RETENTION_MILLIS = 10 * 60 * 1000L
        const val IN_MEMORY_MESSAGE_CAPACITY = 2048
        val transferableBusinessEventTypes: LinkedHashSet<String> = linkedSetOf(
            BusinessMessageType.ORDER_AUDIT_REQUEST.name,
            BusinessMessageType.PRODUCT_AUDIT_REQUEST.name,
        )
    }
}
