/*
 * Moves business messages between the shop's devices. Outgoing messages are checked against the
 * current shop scope and the minimum data version. When their type needs persistent delivery, they
 * are written to the ledger outbox before being sent to peers resolved from the sync manager.
 * replayPendingMessagesWithResult later pages through that outbox, batches events per target and
 * settles each one against peer acknowledgements. Incoming messages pass scope checks and
 * admission, then run on the coroutine scope through an inbox reservation and the registered
 * handlers; a host relays them onward, and an ACK goes back once receipt is recorded.
 */
package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.app.CoreHistorySyncPriority
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncOutboxEntity
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.core.TransientSyncRetryWindow
import com.selvero.xyxpos.sync.recovery.ReplicaSnapshotDelivery
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import com.selvero.xyxpos.core.data.sync.SyncOutboxIdentityConflictException
import com.selvero.xyxpos.core.log.diagnosticOrNull
import com.selvero.xyxpos.sync.metrics.SyncDistributionMetricSample
import com.selvero.xyxpos.sync.metrics.SyncDistributionMetrics
import com.selvero.xyxpos.sync.model.SyncPayload
import com.selvero.xyxpos.sync.model.SyncPayloadType
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.core.app.CorePageTransitionGate
import com.selvero.xyxpos.core.data.sync.SyncInboxLeaseReservation
import com.selvero.xyxpos.core.data.sync.SyncInboxReservation
import kotlinx.coroutines.NonCancellable
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withContext
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.serialization.json.Json
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.model.canReceiveBusinessMessages
import com.selvero.xyxpos.sync.model.isBusinessShopCompatible
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking

/**
 * Every collaborator except the handler map is injected as a provider lambda that is read again at
 * each use, so changes to the shop, SN, endpoint, role or version apply on the next call instead
 * of being fixed at construction. The default scope pairs a SupervisorJob with the IO dispatcher,
 * so one failed incoming-message job does not cancel its siblings. The default ledger and replica
 * check delegate to PersistentBusinessMessageEventLedger and ReplicaSnapshotDelivery.
 */
class BusinessMessageManager internal constructor(
    private val syncManagerProvider: () -> MasterSlaveSyncManager?,
    private val localSnProvider: () -> String = { "" },
    private val localShopIdProvider: () -> Long?,
    private val localShopTokenProvider: () -> ShopDataScopeToken = { ShopDataScope.captureToken() },
    private val localEndpointProvider: () -> BusinessMessageEndpoint,
    private val routeResolver: BusinessMessageRouteResolver = BusinessMessageRouteResolver,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler(TAG)),
    internal val eventLedger: BusinessMessageEventLedger = PersistentBusinessMessageEventLedger,
    private val localMasterDataVersionProvider: () -> Long = { 0L },
    private val minimumRequestVersionProvider: () -> Long = { 0L },
    private val incomingProcessingGate: suspend (BusinessMessage, suspend () -> Unit) -> Unit = { _, block ->
        block()
    },
    internal val withUnchangedShopScope: (ShopDataScopeToken, () -> Unit) -> Unit = { token, block ->
        ShopDataScope.withUnchanged(token, block)
    },
    private val onReliableMessagePersisted: () -> Unit = {},
    private val replicaDeliveryAllowed: (String, ShopDataScopeToken, String) -> Boolean = { peer, token, eventId ->
        ReplicaSnapshotDelivery.canDeliver(peer, token, eventId)
    }
) {
    // Holds the registered handlers per message type, in registration order. The map and its lists
    // have no lock. Both handlersFor and handleIncoming copy a type's list, so a handler
    // registered or removed after a message was picked up does not change the handlers that
    // message runs.
    private val handlers = mutableMapOf<BusinessMessageType, MutableList<BusinessMessageHandler>>()
    // Monitor taken for every read and write of processedMessages, in reserveInMemoryMessage,
    // markInMemoryMessageProcessed and releaseInMemoryMessage.
    private val processedMessageLock = Any()

    // Last outbox row of the previous full replay page, passed as the after position of the next
    // pendingOutgoing call; null means the next call scans from the first row.
    private var replayCursor: SyncOutboxEntity? = null

    // Shop token, minimum request version and local SN that the current cursor belongs to. When
    // any of the three differs on a replay call, the cursor is dropped and the retry window is
    // restarted.
    private var replayCursorScope: Triple<ShopDataScopeToken, Long, String>? = null

    // Time the current outbox scan began. It is taken only when a call starts with no cursor, and
    // every page of that scan receives the same value.
    private var replayScanStartedAtMillis: Long = 0L

    // In-memory inbox reservations keyed by message id. Insertion order lets
    // reserveInMemoryMessage evict the oldest entries first once capacity is exceeded.
    private val processedMessages = LinkedHashMap<String, InMemoryMessageReservation>()
    // Used by processIncomingMessage to run either a message's gate step or its whole processing
    // through runExclusive.
    private val dependencyProcessingGate = BusinessMessageDependencyGate()
    // Hands out one permit per admitted incoming message in handleIncoming, or null when admission
    // is deferred; the permit is invoked when the processing job completes.
    private val incomingAdmission = BusinessIncomingAdmission()
    // Set for the duration of a replay call, so a second concurrent call returns an empty result
    // instead of scanning the same page.
    private val replayInProgress = AtomicBoolean(false)
    // Set by requestReplayFromStart and consumed with getAndSet by the next replay call, which
    // then clears the cursor.
    private val replayRestartRequested = AtomicBoolean(false)
    // Tracks automatic replay attempts per outbox event. Replay skips events it reports exhausted,
    // opens an attempt with tryBegin before sending, and calls complete once every target has
    // acknowledged.
    private val retryWindow = TransientSyncRetryWindow()
    // Receives every BUSINESS_MESSAGE_ACK accepted by handleIncoming and hands it to
    // persistIncomingAcknowledgement on the manager's scope; a failure there is only logged.
    private val acknowledgementQueue = BusinessAcknowledgementQueue(
        scope,
        ::persistIncomingAcknowledgement,
        { message: BusinessMessage, error: Throwable ->
            CoreLogger.e(TAG, "business ACK processing failed message=$message", error)
        }
    )

    // Appends without checking for duplicates, so registering the same handler twice makes it run
    // twice for each message of that type.
    fun registerHandler(
        type: BusinessMessageType,
        handler: BusinessMessageHandler
    ) {
        handlers
            .getOrPut(type) { mutableListOf() }
            .add(handler)
    }

    /** The handlers registered for [type], in registration order. */
    internal fun handlersFor(type: BusinessMessageType): List<BusinessMessageHandler> =
        handlers[type].orEmpty().toList()

    // MutableList.remove drops only the first matching entry, so a handler registered twice needs
    // two calls; the type's list stays in the map even when it becomes empty.
    fun unregisterHandler(
        type: BusinessMessageType,
        handler: BusinessMessageHandler
    ) {
        handlers[type]?.remove(handler)
    }

    // Builds a message stamped with the local SN, endpoint and current shop. An expectedShopId
    // must equal the bound shop: expected 7 with current 9 throws IllegalArgumentException. Only
    // types that reference the business database generation carry a master data version, taken
    // from the argument or else the local provider; all other types get 0. Types that require the
    // persistent ledger always get requireAck true, whatever the caller passes.
    fun buildMessage(
        type: BusinessMessageType,
        messageId: String = UUID.randomUUID().toString(),
        body: String = "",
        orderId: Long? = null,
        tableId: Long? = null,
        businessKey: String? = null,
        targetEndpoints: Set<BusinessMessageEndpoint> = emptySet(),
        targetSns: Set<String> = emptySet(),
        requireAck: Boolean = false,
        expectedShopId: Long? = null,
        createdAtMillis: Long = System.currentTimeMillis(),
        masterDataVersion: Long? = null
    ): BusinessMessage {
        // Null, zero and negative shop ids all count as unbound and throw
        // IllegalArgumentException.
        val currentShopId = localShopIdProvider()?.takeIf { it > 0L }
            ?: throw IllegalArgumentException("当前设备未绑定有效店铺，不能创建业务消息")
        val shopId = expectedShopId ?: currentShopId
        require(shopId == currentShopId) {
            "店铺已切换，拒绝为旧店创建业务消息：expected=$shopId, current=$currentShopId"
        }
        require(messageId.isNotBlank()) { "业务消息缺少 messageId" }
        return BusinessMessage(
            messageId = messageId,
            type = type,
            shopId = shopId,
            masterDataVersion = if (type.referencesBusinessDatabaseGeneration()) {
                // An explicit version wins; the local provider is read only when none is passed.
                masterDataVersion ?: localMasterDataVersionProvider()
            } else {
                0L
            },
            sourceSn = localSnProvider(),
            sourceEndpoint = localEndpointProvider(),
            targetEndpoints = targetEndpoints,
            targetSns = targetSns,
            orderId = orderId,
            tableId = tableId,
            businessKey = businessKey,
            body = body,
            requireAck = requireAck || type.requiresDurableAck(),
            createdAtMillis = createdAtMillis
        )
    }

    // Entry point for persistent-delivery types. The message's shop must match the token, and it
    // is then written to the outbox with its own explicit targetSns, with no network send. The
    // wake-up callback runs only after that write has returned.
    fun persistReliableMessage(
        database: CoreRoomDatabase,
        message: BusinessMessage,
        expectedShopToken: ShopDataScopeToken
    ) {
        require(message.type.requiresPersistentDelivery()) {
            "该消息类型未接入可靠预入账入口"
        }
        require(message.shopId == expectedShopToken.shopId) {
            "可靠消息与店铺代际令牌不一致"
        }
        persistOutgoing(
            database,
            message,
            BusinessMessageCodec.encode(message),
            message.targetSns,
            expectedShopToken
        )
        // A failing wake-up is logged and swallowed, because the outbox record has already been
        // written.
        runCatching {
            onReliableMessagePersisted()
        }.onFailure { error ->
            CoreLogger.e(
                TAG,
                "可靠消息已入账，发送唤醒失败 token=$expectedShopToken message=$message",
                error
            )
        }
    }

    // Takes effect on the next replayPendingMessagesWithResult call, not immediately, and does not
    // interrupt a replay already in progress.
    fun requestReplayFromStart() {
        replayRestartRequested.set(true)
    }

    // Restarts the retry window with the given peer SN, then asks the next replay to rescan from
    // the first outbox row.
    fun resumeAutomaticReplay(peerSn: String? = null) {
        retryWindow.restart(peerSn)
        requestReplayFromStart()
    }

    // Public send entry. The default database argument is looked up only for ledger-backed types.
    // Types that hold realtime priority run the same body inside the history sync priority
    // window's realtime block.
    fun dispatch(
        message: BusinessMessage,
        expectedShopToken: ShopDataScopeToken? = null,
        sourceRequest: DeviceControlRequestContext? = null,
        database: CoreRoomDatabase? = if (message.type.requiresPersistentLedger()) CoreDatabaseManager.getDatabase() else null
    ): BusinessMessageDispatchResult = if (message.type.holdsRealtimePriority()) {
        CoreHistorySyncPriority.window.realtime {
            dispatchWithRealtimePriority(message, expectedShopToken, sourceRequest, database)
        }
    } else {
        dispatchWithRealtimePriority(message, expectedShopToken, sourceRequest, database)
    }

    private companion object {
        private const val ACK_MESSAGE_ID = "messageId"
        private const val ACK_PROCESSED_AT_MILLIS = "processedAtMillis"
        private const val MAX_PROCESSED_MESSAGES = 2048
        private const val NANOS_PER_MILLI = 1_000_000L
        private const val PROCESSED_MESSAGE_TTL_MILLIS = 600_000L
        private const val TAG = "BusinessMessageManager"

        // Names of the message types that are both persisted and relayed onward.
        private val transferableBusinessEventTypes: LinkedHashSet<String> = BusinessMessageType.entries
            .filter { it.requiresPersistentDelivery() && it.shouldRelayIncomingBusinessMessage() }
            .mapTo(LinkedHashSet()) { it.name }

        /**
         * Ten minutes (600000 ms) of retention, and at most 2048 entries, for the in-memory
         * reservation map.
         */
        const val IN_MEMORY_MESSAGE_RETENTION_MILLIS = 10 * 60 * 1000L
        const val IN_MEMORY_MESSAGE_CAPACITY = 2048
    }

    /**
     * Checks the shop scope, persists the outgoing message when a ledger is required,
     * sends it to the resolved targets and records the distribution result.
     */
    private fun dispatchWithRealtimePriority(
        message: BusinessMessage,
        expectedShopToken: ShopDataScopeToken?,
        sourceRequest: DeviceControlRequestContext?,
        database: CoreRoomDatabase?
    ): BusinessMessageDispatchResult {
        // The source request is re-checked here and after each later stage, including inside every
        // target send, so a request that stops being current cuts the dispatch off between steps.
        sourceRequest?.requireCurrent()
        // A dispatch made for a request must carry that request's token as expectedShopToken and
        // target that request's shop. Any mismatch throws IllegalArgumentException before anything
        // is persisted or sent.
        require(sourceRequest == null || (
            expectedShopToken == sourceRequest.token &&
                message.shopId == sourceRequest.token.shopId
        ))
        expectedShopToken?.let { token ->
            require(token.shopId == message.shopId) {
                "业务消息与店铺代际令牌不一致"
            }
            // The empty block runs only for the scope check that withUnchangedShopScope performs
            // on the token.
            withUnchangedShopScope(token) { }
        }
        val localShopId = localShopIdProvider()
        // A message for another shop, or any message while no shop is bound, returns a result with
        // no targets at all. Nothing is persisted, and no target is reported as failed.
        if (localShopId == null || message.shopId != localShopId) {
            CoreLogger.w(
                "BusinessMessageManager",
                "business message skipped because shop is invalid type=${message.type}, currentShopId=$localShopId, messageShopId=${message.shopId}"
            )
            return BusinessMessageDispatchResult(
                messageId = message.messageId,
                targetSns = emptyList(),
                successSns = emptyList(),
                failedSns = emptyList()
            )
        }
        // Only ledger-backed messages carry a shop token; it falls back to the local shop's token.
        val dispatchToken = if (message.type.requiresPersistentLedger()) {
            // Other types get null, and every later use of the token sits behind a
            // requiresPersistentLedger check.
            expectedShopToken ?: localShopTokenProvider()
        } else {
            null
        }
        val minimumVersion = if (referencesBusinessDatabaseGeneration(message.type)) {
            minimumRequestVersionProvider()
        } else {
            0L
        }
        // Types that reference the database generation are dropped when they are older than the
        // current minimum. For example, a message at version 3 with a minimum of 5 is neither
        // persisted nor sent, and every explicit target is reported as failed.
        if (
            referencesBusinessDatabaseGeneration(message.type) &&
            message.masterDataVersion < minimumVersion
        ) {
            CoreLogger.w(
                "BusinessMessageManager",
                "business message skipped because data version predates reset " +
                    "type=${message.type}, messageVersion=${message.masterDataVersion}, " +
                    "minimumVersion=$minimumVersion"
            )
            return BusinessMessageDispatchResult(
                messageId = message.messageId,
                targetSns = message.targetSns.toList(),
                successSns = emptyList(),
                failedSns = message.targetSns.toList()
            )
        }
        sourceRequest?.requireCurrent()
        // A dispatch tied to a request uses that request's sync manager rather than the current
        // global one.
        val manager = sourceRequest?.manager ?: syncManagerProvider()
        if (manager == null) {
            CoreLogger.w(
                "BusinessMessageManager",
                "business message skipped because sync manager is null"
            )
            // Without a sync manager, a ledger-backed message is still written to the outbox, with
            // the local SN removed from its targets, and is immediately marked as a failed
            // dispatch. A persistence failure is rethrown only for synchronous-persistence types
            // or an identity conflict. Otherwise it is logged, and the result still lists every
            // explicit target as failed.
            if (message.type.requiresPersistentLedger()) {
                try {
                    val boundDatabase = checkNotNull(database)
                    val encodedPayload = BusinessMessageCodec.encode(message)
                    val targetSns = message.targetSns.filter { it != localSnProvider() }
                    val boundToken = checkNotNull(dispatchToken)
                    persistOutgoing(
                        boundDatabase,
                        message,
                        encodedPayload,
                        targetSns,
                        boundToken
                    )
                    markDispatchFailed(
                        boundDatabase,
                        message,
                        "同步服务尚未初始化",
                        boundToken
                    )
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Throwable) {
                    CoreLogger.e(
                        "BusinessMessageManager",
                        "business message offline persist failed type=${message.type}, messageId=${message.messageId}",
                        error
                    )
                    if (
                        requiresSynchronousOutboxPersistence(message.type) ||
                        error is SyncOutboxIdentityConflictException
                    ) {
                        throw error
                    }
                }
            }
            return BusinessMessageDispatchResult(
                messageId = message.messageId,
                targetSns = message.targetSns.toList(),
                successSns = emptyList(),
                failedSns = message.targetSns.toList()
            )
        }

        val startedAtNs = System.nanoTime()
        // Targets are resolved from the live peer lists; for SHOP_SYNC_CREDENTIALS they are
        // exactly the message's explicit targets.
        val targetSns = resolveTargetSns(manager, message)
        val payload = SyncPayload(
            type = SyncPayloadType.DATA,
            body = BusinessMessageCodec.encode(message)
        )
        // Size of the encoded payload in UTF-8 bytes, used in the send log and the distribution
        // metric. Multibyte characters make it larger than the string length.
        val payloadBytes = payload.body.toByteArray(Charsets.UTF_8).size

        // 远程业务事件在网络发送前先持久化。
        if (message.type.requiresPersistentLedger()) {
            try {
                persistOutgoing(
                    checkNotNull(database),
                    message,
                    payload.body,
                    targetSns,
                    checkNotNull(dispatchToken)
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                CoreLogger.e(
                    "BusinessMessageManager",
                    "business message outbox persist failed type=${message.type}, messageId=${message.messageId}",
                    error
                )
                // Same rule as the offline path: only synchronous-persistence types and identity
                // conflicts abort the send. Other types go on to the network without an outbox
                // record.
                if (
                    requiresSynchronousOutboxPersistence(message.type) ||
                    error is SyncOutboxIdentityConflictException
                ) {
                    throw error
                }
            }
        }

        // Heartbeat types are still sent and measured; they only skip the start and finish info
        // logs.
        val isHeartbeat = message.type in setOf(
            BusinessMessageType.STAFF_SESSION_HEARTBEAT,
            BusinessMessageType.DEVICE_HEARTBEAT,
            BusinessMessageType.DEVICE_HEARTBEAT_ACK
        )
        if (!isHeartbeat) {
            CoreLogger.i(
                "BusinessMessageManager",
                "business message send start type=${message.type}, messageId=${message.messageId}, targets=${targetSns.size}, bytes=$payloadBytes"
            )
        }
        // Online business peers keyed by SN, used below to check each target's presence and device
        // type.
        val businessPeersBySn = manager.businessPeers.associateBy { it.profile.sn }
        // Narrows the resolved targets to those sent now. When requiresPersistentDelivery holds,
        // only online business peers qualify; known but offline peers stay recorded in the outbox.
        // When the local device is host, replica-covered types go only to a dining-queue device
        // receiving a queue change, or to peers the replica check allows. A target dropped here
        // appears in neither the success list nor the failed list.
        val deliveryTargetSns = targetSns.filter { targetSn ->
            (!requiresPersistentDelivery(message.type) || businessPeersBySn.containsKey(targetSn)) &&
                (
                    manager.latestRoleDecision
                        ?.localProfile
                        ?.isHost != true ||
                        message.type !in ReplicaSnapshotDelivery.coveredTypes ||
                        isQueueTerminalDelta(message, businessPeersBySn[targetSn]) ||
                        this.replicaDeliveryAllowed(
                            targetSn,
                            localShopTokenProvider(),
                            message.messageId
                        )
                )
        }
        // One send per delivery target, run in parallel when there are two or more; results keep
        // the target order.
        val sendResults = dispatchBusinessMessageTargets(
            targetSns = deliveryTargetSns,
            failureContext = { "message=$message" },
            sender = { targetSn ->
                sourceRequest?.requireCurrent()
                // A target whose acknowledgement is no longer pending counts as delivered;
                // a failed ledger lookup falls through to sending.
                val shouldSend = if (message.type.requiresPersistentLedger()) {
                    try {
                        eventLedger.hasPendingMessageAcknowledgement(
                            database = checkNotNull(database),
                            expectedShopToken = checkNotNull(dispatchToken),
                            eventId = message.messageId,
                            peerSn = targetSn
                        )
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Throwable) {
                        true
                    }
                } else {
                    true
                }
                if (!shouldSend) {
                    true
                } else {
                    val sent = try {
                        // The callback hands sendToPeer the same source-request check that runs
                        // between the other steps.
                        manager.sendToPeer(targetSn, payload) { sourceRequest?.requireCurrent() }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Throwable) {
                        CoreLogger.e(
                            "BusinessMessageManager",
                            "business message send failed type=${message.type}, target=$targetSn",
                            error
                        )
                        // A send failure other than cancellation counts as not sent for this
                        // target only.
                        false
                    }
                    sourceRequest?.requireCurrent()
                    sent
                }
            }
        )
        sourceRequest?.requireCurrent()
        val sentSns = sendResults.filter { it.sent }.map { it.sn }
        val failedSns = sendResults.filterNot { it.sent }.map { it.sn }
        // Converts elapsed nanoseconds to whole milliseconds; the coercion turns a negative
        // difference into 0.
        val costMillis = ((System.nanoTime() - startedAtNs) / 1_000_000L).coerceAtLeast(0L)
        // Records targets resolved, targets that accepted the send, payload bytes and elapsed time
        // as one distribution sample, with a label built from the message.
        diagnosticOrNull("business_distribution message=$message") {
            SyncDistributionMetrics.record(
                message.toDistributionMetricDescriptor(),
                SyncDistributionMetricSample(
                    targetSns.size,
                    sentSns.size,
                    payloadBytes.toLong(),
                    costMillis
                )
            )
        }
        if (!isHeartbeat) {
            CoreLogger.i(
                "BusinessMessageManager",
                "business message send finish type=${message.type}, messageId=${message.messageId}, targets=${targetSns.size}, success=${sentSns.size}, failed=${failedSns.size}, bytes=$payloadBytes, costMillis=$costMillis"
            )
        }
        // Only ledger-backed messages with at least one failed send get the failure mark, whose
        // text lists the failed SNs. A marking error other than cancellation is swallowed.
        if (
            message.type.requiresPersistentLedger() &&
            failedSns.isNotEmpty()
        ) {
            try {
                markDispatchFailed(
                    database = checkNotNull(database),
                    message = message,
                    error = if (targetSns.isEmpty()) {
                        "局域网内没有可接收设备"
                    } else {
                        "业务消息部分或全部发送失败: ${failedSns.joinToString()}"
                    },
                    expectedShopToken = checkNotNull(dispatchToken)
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // The failure mark is best effort; the dispatch result still reports the failed targets.
            }
        }
        // targetSns is the full resolved list, so its size can exceed success plus failed when
        // some targets were filtered out before sending.
        return BusinessMessageDispatchResult(
            messageId = message.messageId,
            targetSns = targetSns,
            successSns = sentSns,
            failedSns = failedSns
        )
    }

    // 重放一页待发送的业务 outbox 消息：逐条准备后按目标批量发送，再结算每个事件。
    internal fun replayPendingMessagesWithResult(limit: Int): BusinessOutboxReplayResult {
        // Only one replay runs at a time; a call that loses the compareAndSet returns the default
        // result without reading the outbox.
        if (!replayInProgress.compareAndSet(false, true)) {
            return BusinessOutboxReplayResult()
        }
        return try {
            val shopToken = localShopTokenProvider()
            val database = CoreDatabaseManager.getDatabase()
            // A pending restart request drops the cursor before the scope comparison below.
            if (replayRestartRequested.getAndSet(false)) replayCursor = null
            val currentVersion = minimumRequestVersionProvider()
            // A change in shop token, minimum version or local SN restarts both the retry window
            // and the scan from the first row.
            val currentScope = Triple(shopToken, currentVersion, localSnProvider())
            if (replayCursorScope != currentScope) {
                // 店铺、版本或本机 SN 变化后，重试窗口与扫描游标从头开始。
                retryWindow.restart()
                replayCursorScope = currentScope
                replayCursor = null
            }
            // The limit is clamped to 1..1000 rows: a limit of 0 reads one row, and 5000 reads
            // 1000.
            val requestedLimit = limit.coerceIn(1, 1000)
            // A fresh scan stamps its start time; later pages of the same scan reuse it.
            if (replayCursor == null) replayScanStartedAtMillis = System.currentTimeMillis()
            // A failed read is logged and ends the call with the default result, leaving the
            // cursor unchanged. Cancellation is rethrown from inside onFailure.
            val pageStart = runCatching {
                eventLedger.pendingOutgoing(
                    database = database,
                    expectedShopToken = shopToken,
                    limit = requestedLimit,
                    after = replayCursor,
                    scanStartedAtMillis = replayScanStartedAtMillis
                )
            }.onFailure { error ->
                if (error is CancellationException) throw error
                CoreLogger.e("BusinessMessageManager", "load pending business messages failed", error)
            }.getOrNull() ?: return BusinessOutboxReplayResult()
            // A full page keeps its last row as the next starting point, and a short page ends the
            // scan. With a limit of 50, a page of 50 rows moves the cursor to the 50th row. A page
            // of 12 rows clears it, which also makes hasMorePages false.
            replayCursor = if (pageStart.size == requestedLimit) pageStart.last() else null
            val syncManager = syncManagerProvider()
            // When the page holds a master data request, the sync manager rediscovers peers before
            // targets are resolved. A discovery failure is logged, and the page is still replayed.
            if (
                syncManager != null &&
                pageStart.any { it.eventType == "MASTER_DATA_SYNC_REQUEST" }
            ) {
                runCatching { syncManager.discoverPeersForRecovery() }
                    .onFailure { error ->
                        if (error is CancellationException) throw error
                        CoreLogger.e(
                            "BusinessMessageManager",
                            "refresh master data request replay topology failed",
                            error
                        )
                    }
            }
            val staged = mutableListOf<PendingBusinessReplay>()
            for (pending in pageStart) {
                // Records whether tryBegin has opened an attempt for this event, so the catch
                // below opens one only for failures that happened before that point.
                var attemptStarted = false
                // Events whose retry window is exhausted are skipped without any ledger update.
                if (!retryWindow.isExhausted(pending.eventId)) try {
                    // Decodes with the row's shop id; a malformed payload throws into the catch
                    // below, which marks the row as a failed dispatch.
                    val message = BusinessMessageCodec.decode(pending.payloadJson, pending.shopId)
                    val roleDecision = syncManager?.latestRoleDecision
                    // On a device known not to be host, covered types are replayed only when a
                    // leader is selected and the replica check allows sending to it. Otherwise the
                    // row is left untouched in this pass.
                    if (
                        roleDecision?.localProfile?.isHost == false &&
                        message.type in ReplicaSnapshotDelivery.coveredTypes
                    ) {
                        val leaderSn = roleDecision.selectedMasterPeer?.profile?.sn
                            ?: continue
                        if (!replicaDeliveryAllowed(
                                leaderSn,
                                localShopTokenProvider(),
                                message.messageId
                            )
                        ) continue
                    }
                    // An inventory change whose source is not the current host is no longer
                    // replayed here. The current host is the local device when it is host, and the
                    // selected master otherwise. Such a row is retired, unless it still owes an
                    // unacknowledged backend report; then it is kept but skipped.
                    if (
                        message.type == BusinessMessageType.INVENTORY_CHANGED &&
                        syncManager?.latestRoleDecision?.let { decision ->
                            val targetSn = if (decision.localProfile.isHost == true) {
                                decision.localProfile.sn
                            } else {
                                decision.selectedMasterPeer?.profile?.sn
                            }
                            targetSn != null && message.sourceSn != targetSn
                        } == true
                    ) {
                        // 来源不是当前主机的库存变更不再由本机重放。
                        if (pending.backendRequired && !pending.backendAcknowledged) {
                            CoreLogger.w(
                                "BusinessMessageManager",
                                "non-master inventory delivery stopped with backend responsibility retained event=$pending"
                            )
                            continue
                        } else {
                            retireSupersededEvent(
                                database = database,
                                expectedShopToken = shopToken,
                                event = pending,
                                reason = "obsolete_non_master_inventory_projection"
                            )
                            continue
                        }
                    }
                    // A master data request that has never been retried is held back for its first
                    // 15 s. Created at 100000 and checked at 110000, it is skipped; at 116000 it
                    // is replayed.
                    if (
                        shouldDeferInitialMasterDataRequestReplay(
                            type = message.type,
                            retryCount = pending.retryCount,
                            createdAtMillis = pending.createdAt,
                            nowMillis = System.currentTimeMillis()
                        )
                    ) {
                        continue
                    }
                    // Same version cut as dispatch: rows older than the current minimum are
                    // retired instead of sent. A retire failure is logged, and the loop moves on.
                    if (
                        message.type.referencesBusinessDatabaseGeneration() &&
                        message.masterDataVersion < minimumRequestVersionProvider()
                    ) {
                        // 早于当前最低版本的业务消息直接退役。
                        runCatching {
                            retireSupersededEvent(
                                database = database,
                                expectedShopToken = shopToken,
                                event = pending,
                                reason = "before_reset_version current=$currentVersion"
                            )
                        }.onFailure { retireError ->
                            if (retireError is CancellationException) throw retireError
                            CoreLogger.e(
                                "BusinessMessageManager",
                                "retire obsolete business outbox failed eventId=${pending.eventId}",
                                retireError
                            )
                        }
                        continue
                    }
                    // With no sync manager, each remaining row is only marked as a failed
                    // dispatch.
                    if (syncManager == null) {
                        runCatching {
                            markDispatchFailed(database, message, "同步服务尚未初始化", shopToken)
                        }.onFailure { if (it is CancellationException) throw it }
                        continue
                    }
                    // Leader SN from the current coordinator token, if any; it decides which
                    // source may send audit events.
                    val coordinatorToken = syncManager.currentRoleCoordinatorToken()
                    val approvalMasterSn = coordinatorToken?.leaderSn
                    // 审核事件按当前 Coordinator 校验 source。
                    if (
                        message.type in setOf(
                            BusinessMessageType.ORDER_AUDIT_RESULT,
                            BusinessMessageType.ORDER_AUDIT_STATUS_CHANGED
                        ) &&
                        (
                            JSONObject(message.body).optString("detailSnapshot").isBlank() ||
                                (approvalMasterSn != null && message.sourceSn != approvalMasterSn)
                            )
                    ) {
                        retireSupersededEvent(
                            database = database,
                            expectedShopToken = shopToken,
                            event = pending,
                            reason = "replaced_by_master_approval_snapshot"
                        )
                        continue
                    }
                    val payload = SyncPayload(SyncPayloadType.DATA, pending.payloadJson)
                    // Read once and reused for the fixed master, the completed-request check and
                    // the handoff below.
                    val latestDecision = syncManager.latestRoleDecision
                    val selectedMasterSn = latestDecision?.selectedMasterPeer?.profile?.sn
                    // 仅当本机不是主机且选定主机仍以主机身份在线时，才固定发往该主机。
                    val fixedMasterSn = if (
                        latestDecision != null &&
                        selectedMasterSn != null &&
                        latestDecision.localProfile.isHost != true &&
                        syncManager.businessPeers.any { peer ->
                            peer.profile.sn == selectedMasterSn && peer.profile.isHost == true
                        }
                    ) selectedMasterSn else null
                    // A non-null result from completedMasterDataRequestReason is used as the
                    // retire reason. Its callback answers, per target SN, whether that target's
                    // acknowledgement of this row is still pending.
                    val stalePendingReplyToCompletedMasterDataRequest =
                        completedMasterDataRequestReason(
                            message = message,
                            localSn = localSnProvider(),
                            shopId = localShopIdProvider(),
                            minimumRequestVersion = currentVersion,
                            localIsHost = latestDecision?.localProfile?.isHost,
                            masterSn = fixedMasterSn
                        ) { targetSn ->
                            eventLedger.hasPendingMessageAcknowledgement(
                                database = database,
                                expectedShopToken = shopToken,
                                eventId = pending.eventId,
                                peerSn = targetSn
                            )
                        }
                    if (stalePendingReplyToCompletedMasterDataRequest != null) {
                        retireSupersededEvent(
                            database = database,
                            expectedShopToken = shopToken,
                            event = pending,
                            reason = stalePendingReplyToCompletedMasterDataRequest
                        )
                        continue
                    }
                    // Needs a bound shop; with none, no reroute is attempted.
                    val rerouteMessage = localShopIdProvider()?.let { shopId ->
                        rerouteMasterDataRequest(
                            message = message,
                            localSn = localSnProvider(),
                            shopId = shopId,
                            minimumRequestVersion = currentVersion,
                            masterSn = fixedMasterSn
                        )
                    }
                    // A non-null reroute replaces the row. persistMasterDataReroute receives two
                    // blocks: one writes the new message after checking that its version is not
                    // below the current minimum, and the other retires the old row. Whether this
                    // succeeds or fails, the pass then moves to the next row.
                    if (rerouteMessage != null) {
                        // 持久化改投后的新消息，并结算被替换的旧事件。
                        runCatching {
                            persistMasterDataReroute(
                                {
                                    check(rerouteMessage.masterDataVersion >= minimumRequestVersionProvider()) {
                                        "主数据请求早于最新清理边界 messageId=${message.messageId}"
                                    }
                                    persistOutgoing(
                                        database = database,
                                        message = rerouteMessage,
                                        payloadJson = BusinessMessageCodec.encode(rerouteMessage),
                                        targetSns = rerouteMessage.targetSns,
                                        expectedShopToken = shopToken
                                    )
                                },
                                {
                                    retireSupersededEvent(
                                        database = database,
                                        expectedShopToken = shopToken,
                                        event = pending,
                                        reason = "master_data_request_rerouted newMessageId=${rerouteMessage.messageId}"
                                    )
                                }
                            )
                            CoreLogger.i(
                                "BusinessMessageManager",
                                "master data request rerouted oldMessageId=${message.messageId} " +
                                    "newMessageId=${rerouteMessage.messageId} " +
                                    "oldTargets=${message.targetSns} newTargets=${rerouteMessage.targetSns} " +
                                    "shopId=${message.shopId} masterDataVersion=${message.masterDataVersion} " +
                                    "body=${message.body}"
                            )
                        }.onFailure { updateError ->
                            if (updateError is CancellationException) throw updateError
                            CoreLogger.e(
                                "BusinessMessageManager",
                                "persist master data request reroute failed messageId=${message.messageId}",
                                updateError
                            )
                        }
                        continue
                    }
                    // Targets stored when the row was written, parsed from its JSON array; an
                    // unparsable array throws into the catch below.
                    val persistedTargets = JSONArray(pending.targetSnsJson)
                        .let { array ->
                            (0 until array.length()).map { array.getString(it) }.toSet()
                        }
                    val businessPeers = syncManager.businessPeers.associateBy { it.profile.sn }
                    // Recomputes targets from the recorded ones and the online business peers, and
                    // drops the local SN. For covered types it also drops peers that are neither a
                    // dining-queue device receiving a queue change nor allowed by the replica
                    // check. With no target left, the row is skipped without opening a retry
                    // attempt.
                    val replayTargets = resolveBusinessReplayTargetSns(
                        message = message,
                        recordedTargets = persistedTargets,
                        onlinePeers = businessPeers.values.toList(),
                        localIsHost = syncManager.latestRoleDecision?.localProfile?.isHost
                    ).filter { it != localSnProvider() }
                        .filterNot { targetSn ->
                            message.type in ReplicaSnapshotDelivery.coveredTypes &&
                                !message.isQueueTerminalDelta(businessPeers[targetSn]) &&
                                !replicaDeliveryAllowed(
                                    targetSn,
                                    localShopTokenProvider(),
                                    message.messageId
                                )
                        }
                    if (replayTargets.isEmpty()) continue
                    // The handoff runs only on a non-host device, for relayable persistent types
                    // whose one remaining target is the fixed master.
                    if (
                        latestDecision?.localProfile?.isHost == false &&
                        fixedMasterSn != null &&
                        message.type.name in transferableBusinessEventTypes &&
                        replayTargets.size == 1 &&
                        replayTargets.single() == fixedMasterSn
                    ) {
                        // 唯一目标是当前固定主机时，先把主机确认转交给它。
                        eventLedger.reopenMasterAcknowledgementForHandoff(
                            database = database,
                            expectedShopToken = shopToken,
                            eventId = pending.eventId,
                            shopId = pending.shopId,
                            localSn = localSnProvider(),
                            masterSn = fixedMasterSn,
                            relayableEventTypes = transferableBusinessEventTypes
                        )
                    }
                    // A refused attempt skips the row; after this point, a failure belongs to the
                    // attempt already opened.
                    if (!retryWindow.tryBegin(pending.eventId, replayTargets.toSet())) continue
                    attemptStarted = true
                    // Built in the same order as in persistOutgoing (orderId, then tableId, then
                    // businessKey, then empty), so it matches the aggregate id stored with the
                    // row.
                    val aggregateId = message.orderId?.toString()
                        ?: message.tableId?.toString()
                        ?: message.businessKey.orEmpty()
                    // The decoded body must agree with the row's stored id, shop, source, type and
                    // aggregate. A mismatch throws IllegalArgumentException into the catch below.
                    require(
                        message.messageId == pending.eventId &&
                            message.shopId == pending.shopId &&
                            message.sourceSn == pending.sourceSn &&
                            message.type.name == pending.eventType &&
                            aggregateId == pending.aggregateId
                    ) {
                        "业务消息正文与发件身份不一致 event=$pending"
                    }
                    // Only rows that still revalidate are staged. The outbox record is first
                    // rewritten with the recomputed targets, keeping the row's backendRequired
                    // flag. A failed rewrite is logged, and the replay continues.
                    if (
                        eventLedger.revalidateOutgoing(
                            database = database,
                            expectedShopToken = shopToken,
                            event = pending
                        )
                    ) {
                        runCatching {
                            persistOutgoing(
                                database,
                                message,
                                payload.body,
                                replayTargets,
                                shopToken,
                                pending.backendRequired
                            )
                        }
                            .onFailure { updateError ->
                                if (updateError is CancellationException) throw updateError
                                CoreLogger.e(
                                    "BusinessMessageManager",
                                    "refresh pending business outbox targets failed eventId=${pending.eventId}",
                                    updateError
                                )
                            }
                        // Targets whose acknowledgement is still pending are kept. A failed lookup
                        // also keeps the target, so a read error leads to a resend rather than a
                        // skipped peer.
                        val replayAckTargets = replayTargets.filter { targetSn ->
                            runCatching {
                                eventLedger.hasPendingMessageAcknowledgement(
                                    database = database,
                                    expectedShopToken = shopToken,
                                    eventId = pending.eventId,
                                    peerSn = targetSn
                                )
                            }.onFailure { if (it is CancellationException) throw it }
                                .getOrDefault(true)
                        }
                        // Only logs; the row is still staged and sent on the last attempt.
                        if (retryWindow.isLastAttempt(pending.eventId)) {
                            CoreLogger.w(
                                "BusinessMessageManager",
                                "last automatic replay in current connection round; pending data retained event=$pending"
                            )
                        }
                        staged += PendingBusinessReplay(
                            event = pending,
                            message = message,
                            payload = payload,
                            payloadBytes = payload.body.toByteArray(Charsets.UTF_8).size.toLong(),
                            targetSns = replayAckTargets
                        )
                    } else {
                        CoreLogger.i(
                            "BusinessMessageManager",
                            "业务消息扫描后已结束，不重复恢复 event=$pending"
                        )
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // A failure before tryBegin still registers an attempt, using the targets
                    // recorded on the row, or none if they cannot be parsed. The retry window
                    // therefore counts this failed preparation as an attempt.
                    if (!attemptStarted) {
                        val targetsBeforeFailure = runCatching {
                            JSONArray(pending.targetSnsJson).let { array ->
                                (0 until array.length()).map { array.getString(it) }.toSet()
                            }
                        }.onFailure { if (it is CancellationException) throw it }
                            .getOrDefault(emptySet())
                        retryWindow.tryBegin(pending.eventId, targetsBeforeFailure)
                    }
                    CoreLogger.e("BusinessMessageManager", "prepare business replay failed event=$pending", error)
                    try {
                        // The row is marked failed with the full stack trace as its error text. A
                        // failure of that mark is logged together with the original failure.
                        eventLedger.markDispatchFailed(
                            database = database,
                            expectedShopToken = shopToken,
                            eventId = pending.eventId,
                            shopId = pending.shopId,
                            error = error.stackTraceToString()
                        )
                    } catch (updateError: CancellationException) {
                        throw updateError
                    } catch (updateError: Exception) {
                        CoreLogger.e(
                            "BusinessMessageManager",
                            "defer business replay failed event=$pending originalFailure=$error",
                            updateError
                        )
                    }
                }
            }

            // partiallyAcknowledgedCount counts events that at least one target accepted;
            // completedCount counts events that every target has acknowledged.
            var partiallyAcknowledgedCount = 0
            var completedCount = 0
            if (syncManager != null && staged.isNotEmpty()) {
                // 按目标 SN 分组，每个目标一次批量发送其全部待重放消息。
                val targetBatches = staged
                    .flatMap { replay ->
                        replay.targetSns.map { targetSn ->
                            ReplayTargetBatchKey(targetSn) to replay
                        }
                    }
                    .groupBy({ it.first }, { it.second })
                // Concurrent collections are used because targets are sent in parallel. The map
                // holds, per event id, the targets that accepted a batch containing that event.
                val acknowledgedTargets = ConcurrentHashMap<String, MutableSet<String>>()
                val targetGroups = targetBatches.entries
                    .groupBy { it.key.targetSn }
                // The returned per-target results are not used; settlement below reads
                // acknowledgedTargets instead.
                dispatchBusinessMessageTargets(
                    targetSns = targetGroups.keys.toList(),
                    failureContext = { targetSn -> "replay=${targetGroups[targetSn]}" }
                ) { targetSn ->
                    var dispatchedAny = false
                    // Acknowledgement state is read again just before sending, so an event this
                    // target has acknowledged since staging is left out of its batch.
                    targetGroups.getValue(targetSn).forEach { (_, replayBatch) ->
                        val pendingReplayBatch = replayBatch.filter { replay ->
                            // 读取确认状态失败时保留重发。
                            runCatching {
                                eventLedger.hasPendingMessageAcknowledgement(
                                    database = database,
                                    expectedShopToken = shopToken,
                                    eventId = replay.event.eventId,
                                    peerSn = targetSn
                                )
                            }.onFailure { if (it is CancellationException) throw it }
                                .getOrDefault(true)
                        }
                        if (pendingReplayBatch.isEmpty()) return@forEach
                        val sendStartedAt = System.nanoTime()
                        // One call carries the whole batch, and its single boolean applies to
                        // every message in it; a failure other than cancellation counts as not
                        // sent.
                        val replaySent = runCatching {
                            syncManager.sendPayloadsToPeer(
                                targetSn,
                                pendingReplayBatch.map { it.payload }
                            )
                        }.getOrElse { error ->
                            if (error is CancellationException) throw error
                            CoreLogger.e(
                                "BusinessMessageManager",
                                "business outbox batch send failed target=$targetSn count=${pendingReplayBatch.size}",
                                error
                            )
                            false
                        }
                        // Batch time is spread evenly in whole milliseconds: 90 ms for 4 messages
                        // records 22 ms each. The divisor is at least 1.
                        val latencyPerMessage = ((System.nanoTime() - sendStartedAt) / 1_000_000L)
                            .coerceAtLeast(0L) / pendingReplayBatch.size.coerceAtLeast(1)
                        pendingReplayBatch.forEach { replay ->
                            diagnosticOrNull("business_replay_distribution message=${replay.message}") {
                                SyncDistributionMetrics.record(
                                    descriptor = replay.message.toDistributionMetricDescriptor(),
                                    sample = SyncDistributionMetricSample(
                                        targetCount = 1,
                                        successTargetCount = if (replaySent) 1 else 0,
                                        payloadBytes = replay.payloadBytes,
                                        durationMillis = latencyPerMessage
                                    )
                                )
                            }
                        }
                        // Records accepted sends per event. Transport acceptance is not a peer
                        // acknowledgement; that is checked separately below.
                        if (replaySent) {
                            dispatchedAny = true
                            pendingReplayBatch.forEach { replay ->
                                acknowledgedTargets.computeIfAbsent(replay.event.eventId) {
                                    ConcurrentHashMap.newKeySet()
                                }.add(targetSn)
                            }
                        }
                    }
                    // True when at least one non-empty batch was accepted; a target whose batches
                    // were all filtered out reports false.
                    dispatchedAny
                }
                // Settles each staged event. An event with a target that did not accept its batch,
                // or with no targets, is marked as a failed dispatch that lists the undelivered
                // SNs.
                staged.forEach { replay ->
                    val sentTargets = acknowledgedTargets[replay.event.eventId].orEmpty()
                    if (sentTargets.isNotEmpty()) partiallyAcknowledgedCount++
                    val undeliveredTargets = replay.targetSns.filterNot(sentTargets::contains)
                    if (replay.targetSns.isEmpty() || undeliveredTargets.isNotEmpty()) {
                        runCatching {
                            markDispatchFailed(
                                database,
                                replay.message,
                                if (replay.targetSns.isEmpty()) "局域网内没有可接收设备"
                                else "业务消息部分或全部发送失败: ${undeliveredTargets.joinToString()}",
                                shopToken
                            )
                        }.onFailure { if (it is CancellationException) throw it }
                    }
                    // An event is complete only when it has targets and the ledger shows no
                    // pending acknowledgement for any of them; a failed lookup counts as still
                    // pending. Completion clears the event's retry window entry.
                    val endToEndAcknowledged = replay.targetSns.isNotEmpty() &&
                        replay.targetSns.all { targetSn ->
                            runCatching {
                                !eventLedger.hasPendingMessageAcknowledgement(
                                    database = database,
                                    expectedShopToken = shopToken,
                                    eventId = replay.event.eventId,
                                    peerSn = targetSn
                                )
                            }.onFailure { if (it is CancellationException) throw it }
                                .getOrDefault(false)
                        }
                    if (endToEndAcknowledged) {
                        retryWindow.complete(replay.event.eventId)
                        completedCount++
                    }
                }
            }
            // dispatchedCount holds the events with at least one accepted target, and
            // acknowledgedCount the fully acknowledged ones. hasMorePages is true while a full
            // page has left a cursor.
            BusinessOutboxReplayResult(
                dispatchedCount = partiallyAcknowledgedCount,
                acknowledgedCount = completedCount,
                hasMorePages = replayCursor != null
            )
        } finally {
            // Cleared on every exit, including early returns and exceptions, so later calls are
            // not locked out.
            replayInProgress.set(false)
        }
    }

    // The ledger must confirm the retirement; if it returns false, check throws
    // IllegalStateException. In the replay loop, callers not wrapped in runCatching let that
    // exception reach the per-row catch, which marks the row failed. A successful retirement is
    // logged with its reason.
    private fun retireSupersededEvent(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        event: SyncOutboxEntity,
        reason: String
    ) {
        check(eventLedger.retireSuperseded(database, expectedShopToken, event)) {
            "\u65e7\u6d88\u606f\u9000\u4f11\u672a\u843d\u5e93 reason=$reason event=$event"
        }
        CoreLogger.i(TAG, "business outbox superseded reason=$reason event=$event")
    }

    // Returns false only when the payload is not DATA or decodeOrNull yields null. Every other
    // outcome returns true, including decode failures, shop mismatches, unavailable scopes,
    // unsupported types and deferred admission, so the message counts as consumed even when
    // dropped. Accepted messages are processed asynchronously on the manager's scope.
    fun handleIncoming(
        syncMessage: SyncMessage,
        decodedMessage: BusinessMessage? = null
    ): Boolean {
        val body = syncMessage.payload.body
        if (syncMessage.payload.type != SyncPayloadType.DATA) {
            return false
        }
        // A caller that has already decoded the message skips decoding. A decode exception is
        // logged and counts as consumed; a null result does not.
        val message = decodedMessage ?: runCatching {
            BusinessMessageCodec.decodeOrNull(body, syncMessage.shopId)
        }.onFailure { error ->
            if (error is CancellationException) throw error
            CoreLogger.e(
                TAG,
                "business message decode failed shopId=${syncMessage.shopId} source=${syncMessage.fromSn} body=$body",
                error
            )
        }.getOrElse { return true } ?: return false
        val currentShopId = localShopIdProvider()
        // Messages for another shop, or arriving while no shop is bound, are dropped before any of
        // their fields are stamped.
        if (currentShopId == null || message.shopId != currentShopId) {
            CoreLogger.w(
                TAG,
                "business message ignored because shop mismatch type=${message.type}, currentShopId=$currentShopId, messageShopId=${message.shopId}"
            )
            return true
        }

        // Uses the token stamped at receipt, or else the local one. The token must still be
        // unchanged, and the message must belong to the current sync manager instance. Any
        // failure, including the cancellation thrown for a replaced instance, is caught by
        // runCatching, logged and consumed.
        val token = runCatching {
            val messageToken = message.receivedShopScopeToken ?: localShopTokenProvider()
            withUnchangedShopScope(messageToken) {}
            requireReceivedRuntime(message)
            messageToken
        }.onFailure { error ->
            CoreLogger.e(TAG, "business message receive scope is unavailable token=${message.receivedShopScopeToken} message=$message", error)
        }.getOrElse { return true }
        // Covers a token whose shop no longer matches the message.
        if (token.shopId != message.shopId) {
            CoreLogger.w(TAG, "business message ignored because shop changed before queue type=${message.type}")
            return true
        }
        // Later stages read these fields: the token for scope checks and outbox writes, the sender
        // SN as the ACK target, and the credential receipt copied from the transport message.
        message.receivedShopScopeToken = token
        message.receivedFromSn = syncMessage.fromSn.takeIf { it.isNotBlank() }
        message.credentialReceipt = syncMessage.credentialReceipt
        // Generation-bound, ledger-backed and ACK messages capture the database now, before
        // queueing; an already set database is kept. The scope is re-checked after the lookup, and
        // a failure drops the message.
        if (referencesBusinessDatabaseGeneration(message.type) || message.type.requiresPersistentLedger() || message.type == BusinessMessageType.BUSINESS_MESSAGE_ACK) {
            runCatching {
                if (message.receivedDatabase == null) {
                    message.receivedDatabase = CoreDatabaseManager.getDatabase()
                }
                ShopDataScope.requireUnchanged(token)
            }.onFailure { error ->
                if (error is CancellationException) throw error
                CoreLogger.e(TAG, "\u4e1a\u52a1\u6d88\u606f\u539f\u6570\u636e\u5e93\u672a\u53d6\u5f97 token=$token message=$message", error)
            }.getOrElse { return true }
        }
        // ACKs bypass handlers and admission; a refused offer is only logged, and the ACK still
        // counts as consumed.
        if (message.type == BusinessMessageType.BUSINESS_MESSAGE_ACK) {
            if (!acknowledgementQueue.offer(message)) {
                CoreLogger.w(
                    TAG,
                    "business ACK admission deferred; original outbox remains pending message=$message"
                )
            }
            return true
        }
        // Unsupported types are dropped, with the raw type name read from the body logged.
        if (message.type == BusinessMessageType.UNKNOWN) {
            CoreLogger.w(
                TAG,
                "business message ignored because type is unsupported type=${BusinessMessageCodec.peekTypeName(body)}, messageId=${message.messageId}"
            )
            return true
        }
        // 捕获当前已经注册的处理器。
        val matchedHandlers = handlers[message.type].orEmpty().toList()
        // A message with no handler is kept only when this device, as host, would relay it;
        // otherwise it is dropped without processing or ACK.
        if (matchedHandlers.isEmpty() && !canRelayIncomingMessage(message)) {
            CoreLogger.i(TAG, "business message no handler type=${message.type}")
            return true
        }

        // Deferred admission drops the message without processing or ACK.
        val admissionPermit = incomingAdmission.acquire(message) ?: run {
            CoreLogger.w(
                TAG,
                "business admission deferred; no processing ACK message=$message"
            )
            return true
        }
        // The permit is released in invokeOnCompletion, which runs whether the job completes
        // normally, fails or is cancelled.
        scope.launchIsolated {
            processIncomingMessage(message, matchedHandlers)
        }.invokeOnCompletion { admissionPermit.invoke() }
        return true
    }

    // Messages without a stamped sync manager pass. Otherwise the stamped instance must be the
    // same one the provider returns now. On the JVM the thrown exception is the same class as
    // java.util.concurrent.CancellationException, so the cancellation catch clauses in the
    // processing path rethrow it instead of logging it as a handler failure.
    private fun requireReceivedRuntime(message: BusinessMessage) {
        val received = message.receivedSyncManager ?: return
        if (syncManagerProvider() !== received) {
            throw kotlin.coroutines.cancellation.CancellationException(
                "\u4e1a\u52a1\u6d88\u606f\u63a5\u6536\u5b9e\u4f8b\u5df2\u66ff\u6362 token=${message.receivedShopScopeToken} message=$message"
            )
        }
    }

    /**
     * Runs one incoming message through its matched handlers, sends the ACK once
     * receipt has been marked, and then runs each handler's post-receipt step.
     */
    private suspend fun processIncomingMessage(
        message: BusinessMessage,
        matchedHandlers: List<BusinessMessageHandler>
    ) {
        // Set only through the callback passed down, which runs when a message that requires an
        // ACK has its receipt recorded or is recognised as a duplicate.
        var ackRequired = false
        val markAckRequired = { ackRequired = true }
        // For some types, processing first waits until page transitions are idle.
        if (shouldYieldForPageTransition(message.type)) {
            CorePageTransitionGate.awaitTransitionIdle()
        }
        try {
            requireReceivedRuntime(message)
            when {
                executesHandlerOutsideSharedBoundary(message.type) -> {
                    dependencyProcessingGate.runExclusive(message) {
                        incomingProcessingGate(message) {
                            requireReceivedRuntime(message)
                        }
                    }
                    // The handler body itself runs after the exclusive gate step
                    // above, outside the shared boundary.
                    processIncomingMessageWithinVersionBoundary(
                        message = message,
                        matchedHandlers = matchedHandlers,
                        prepareAcknowledgement = markAckRequired,
                        splitVersionBoundary = true
                    )
                }

                // The whole processing, including the version boundary step, runs under the
                // dependency gate.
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
            // Cancellation leaves before the ACK, so a cancelled message is not acknowledged here.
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
        try {
            // An ACK send failure is logged, and the post-receipt steps still run.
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
        // Each handler's post-receipt step runs in registration order, and a failure in one does
        // not stop the others. Messages that never set ackRequired do not reach this step.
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

    // Both callers pass this instance as manager.
    private suspend fun processWithinVersionBoundary(
        message: BusinessMessage,
        manager: BusinessMessageManager,
        matchedHandlers: List<BusinessMessageHandler>,
        markAckRequired: () -> Unit
    ) {
        // Heartbeats skip the processing gate but must still match the bound shop. A changed shop
        // throws IllegalArgumentException, which processIncomingMessage logs without sending an
        // ACK.
        if (message.type == BusinessMessageType.DEVICE_HEARTBEAT ||
            message.type == BusinessMessageType.DEVICE_HEARTBEAT_ACK
        ) {
            val messageShopId = message.shopId
            val localShopId = manager.localShopIdProvider.invoke()
            if (localShopId == null || messageShopId != localShopId) {
                throw IllegalArgumentException("Device heartbeat scope changed while queued")
            }
            // A queued heartbeat is only handled while the local shop and the
            // shop scope it was received under are unchanged.
            manager.withUnchangedShopScope(requireNotNull(message.receivedShopScopeToken)) {}
            manager.processIncomingMessageWithinVersionBoundary(
                message = message,
                matchedHandlers = matchedHandlers,
                prepareAcknowledgement = markAckRequired
            )
            return
        }
        // Types for which referencesBusinessDatabaseGeneration holds run inside
        // incomingProcessingGate with split ledger phases; all other types run directly.
        val crossBoundary = referencesBusinessDatabaseGeneration(message.type)
        if (crossBoundary) {
            manager.incomingProcessingGate(message) {
                manager.processIncomingMessageWithinVersionBoundary(
                    message = message,
                    matchedHandlers = matchedHandlers,
                    prepareAcknowledgement = markAckRequired,
                    splitVersionBoundary = true
                )
            }
        } else {
            manager.processIncomingMessageWithinVersionBoundary(
                message = message,
                matchedHandlers = matchedHandlers,
                prepareAcknowledgement = markAckRequired
            )
        }
    }

    /**
     * Handles an incoming message: reserves it in the inbox ledger, runs the local or duplicate
     * handlers, relays it when needed and settles the ledger entry again on failure.
     */
    internal suspend fun processIncomingMessageWithinVersionBoundary(
        message: BusinessMessage,
        matchedHandlers: List<BusinessMessageHandler>,
        prepareAcknowledgement: () -> Unit,
        splitVersionBoundary: Boolean = false,
    ) {
        requireReceivedRuntime(message)
        // Ledger-backed messages rely on the database captured in handleIncoming; if it is
        // missing, checkNotNull throws IllegalStateException, which the caller logs.
        val requiresLedger = message.type.requiresPersistentLedger()
        val receivedDatabase = if (requiresLedger) {
            checkNotNull(message.receivedDatabase)
        } else {
            null
        }
        val receivedShopScopeToken = message.receivedShopScopeToken
        // Ledger-backed messages are keyed by shop, source SN and message id together; other types
        // use the bare message id.
        val messageKey = if (requiresLedger) {
            // Cancellation is passed on; any other failure rejects the message.
            val keyResult = try {
                Result.success(
                    BusinessMessageInboxEventKey.create(
                        shopId = message.shopId,
                        sourceSn = message.sourceSn,
                        messageId = message.messageId,
                    ),
                )
            } catch (error: Throwable) {
                if (error is CancellationException) {
                    throw error
                }
                Result.failure(error)
            }
            keyResult.exceptionOrNull()?.let { error ->
                CoreLogger.e(
                    TAG,
                    "business message rejected because persistent identity is invalid type=${message.type}",
                    error,
                )
            }
            // An invalid key returns before any reservation, so the message is neither handled nor
            // acknowledged.
            keyResult.getOrNull() ?: return
        } else {
            message.messageId
        }
        val persistentInboxEventId = messageKey
        // Mutable holders shared with the reservation, processed and release blocks. The
        // reservation starts as BUSY, so the message is skipped if the reservation block never
        // stores a result.
        val leaseReservation = Ref.ObjectRef<SyncInboxLeaseReservation>().apply {
            element = SyncInboxLeaseReservation(SyncInboxReservation.BUSY)
        }
        // Starts false; the reservation block may set it, and the release step reads it after a
        // failure.
        val persistentReservationSucceeded = Ref.BooleanRef()

        processIncomingLedgerPhase(splitVersionBoundary, message) {
            // NonCancellable lets the reservation finish, so the succeeded flag always matches
            // what was written even if the caller is cancelled meanwhile.
            withContext(NonCancellable) {
                LeaseReservationBlock(
                    leaseReservation,
                    requiresLedger,
                    this@BusinessMessageManager,
                    message,
                    receivedDatabase,
                    receivedShopScopeToken,
                    persistentInboxEventId,
                    persistentReservationSucceeded,
                )()
            }
        }
        // BUSY skips silently, ALREADY_PROCESSED takes the duplicate path, and ALREADY_REJECTED is
        // a logged no-op. Only ACQUIRED reaches the handlers.
        when (leaseReservation.element.reservation) {
            SyncInboxReservation.BUSY -> {
                CoreLogger.i(
                    TAG,
                    "business message processing skipped type=${message.type}, messageId=${message.messageId}",
                )
                return
            }
            SyncInboxReservation.ALREADY_PROCESSED -> {
                // A duplicate still gets handleDuplicate on each handler, the relay unless
                // suppressed, and an ACK when required, so a repeated delivery is acknowledged
                // again.
                matchedHandlers.forEach { handler ->
                    handler.handleDuplicate(message)
                }
                if (!message.suppressRelayAfterLocalHandling) {
                    relayIncomingMessageIfNeeded(message)
                }
                if (message.requireAck) {
                    prepareAcknowledgement()
                }
                CoreLogger.i(
                    TAG,
                    "business message duplicate acknowledged type=${message.type}, messageId=${message.messageId}",
                )
                return
            }
            SyncInboxReservation.ALREADY_REJECTED -> {
                CoreLogger.w(
                    TAG,
                    "business message terminal rejection skipped type=${message.type}, messageId=${message.messageId}",
                )
                return
            }
            SyncInboxReservation.ACQUIRED -> Unit
        }

        runCatching {
            requireReceivedRuntime(message)
            // Handlers run when the message has no targets or names the local SN. A host relaying
            // a message addressed to other devices skips them but still relays below.
            if (shouldHandleBusinessMessageLocally(message, localSnProvider())) {
                matchedHandlers.forEach { handler ->
                    handler.handle(message)
                }
            } else if (matchedHandlers.isNotEmpty()) {
                CoreLogger.i(
                    TAG,
                    "business message local handler skipped because local node is not targeted " +
                        "type=${message.type}, messageId=${message.messageId}",
                )
            }
            if (!message.suppressRelayAfterLocalHandling) {
                relayIncomingMessageIfNeeded(message)
            } else {
                CoreLogger.i(
                    TAG,
                    "business message relay suppressed after local handling type=${message.type}, messageId=${message.messageId}",
                )
            }
            // Records the message as processed only after the handlers and relay return; if either
            // throws, this is skipped and the release step runs instead.
            processIncomingLedgerPhase(splitVersionBoundary, message) {
                LeaseProcessedBlock(
                    requiresLedger,
                    persistentReservationSucceeded,
                    leaseReservation,
                    this@BusinessMessageManager,
                    receivedDatabase,
                    receivedShopScopeToken,
                    persistentInboxEventId,
                    message,
                )()
            }
            // Cleared once processed is recorded, so the release step sees false for any failure
            // after this point.
            persistentReservationSucceeded.element = false
            // The ACK is requested only after processed is recorded.
            if (message.requireAck) {
                prepareAcknowledgement()
            }
        }.onFailure { error ->
            try {
                // After certain import failures the message is still relayed, unless relay is
                // suppressed; shouldRelayAfterIsolatedImportFailure decides which failures
                // qualify.
                if (error !is CancellationException &&
                    shouldRelayAfterIsolatedImportFailure(message.type, error) &&
                    !message.suppressRelayAfterLocalHandling
                ) {
                    // Cancellation is passed on; other relay failures are only logged.
                    val relayResult = try {
                        relayIncomingMessageIfNeeded(message)
                        Result.success(Unit)
                    } catch (relayError: Throwable) {
                        if (relayError is CancellationException) {
                            throw relayError
                        }
                        Result.failure(relayError)
                    }
                    relayResult.exceptionOrNull()?.let { relayError ->
                        CoreLogger.e(TAG, "isolated import relay failed message=$message", relayError)
                    }
                }
            } finally {
                // The ledger entry is settled even when the caller is cancelled; the original
                // failure is written back together with the lease it settles.
                withContext(NonCancellable) {
                    // Receives the original error together with the shared holders and the split
                    // flag.
                    releaseVersionBoundaryLease(
                        requiresLedger,
                        persistentReservationSucceeded,
                        message,
                        error,
                        leaseReservation,
                        receivedDatabase,
                        receivedShopScopeToken,
                        persistentInboxEventId,
                        splitVersionBoundary,
                    )
                }
            }
            // Only cancellation escapes. Any other failure ends here after release, so the ACK
            // flag stays unset and processIncomingMessage sends no ACK.
            if (error is CancellationException) {
                throw error
            }
        }
    }

    internal fun logHandlerFailure(message: BusinessMessage, throwable: Throwable) {
        CoreLogger.e(TAG, "business message handle failed type=${message.type} message=$message", throwable)
    }

    // Runs the ACK's ledger update in a shop-scoped transaction, using the database and token
    // captured at receipt, with the runtime check passed as its own block. Both values must have
    // been set by handleIncoming, or requireNotNull throws.
    internal suspend fun persistIncomingAcknowledgement(message: BusinessMessage) {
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

    // The acknowledged id comes from the body's messageId field; an unparsable body yields an
    // empty id, and the ACK is ignored. The ACK's source SN is recorded as the peer that
    // acknowledged.
    private fun handleBusinessMessageAck(
        message: BusinessMessage,
        database: CoreRoomDatabase,
        shopScopeToken: ShopDataScopeToken,
    ) {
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
                expectedShopToken = shopScopeToken,
                eventId = ackedMessageId,
                shopId = message.shopId,
                peerSn = message.sourceSn,
            )
            val syncManager = syncManagerProvider()
            val latestRoleDecision = syncManager?.latestRoleDecision
            // On a device known not to be host, an ACK from the selected master also hands the
            // event's outgoing responsibility to that master for the relayable types. Ledger
            // errors here are logged, not rethrown.
            val masterHandoffReady = latestRoleDecision?.localProfile?.isHost == false &&
                latestRoleDecision?.selectedMasterPeer?.profile?.sn == message.sourceSn
            if (masterHandoffReady) {
                eventLedger.transferOutgoingResponsibilityToMaster(
                    database = database,
                    expectedShopToken = shopScopeToken,
                    eventId = ackedMessageId,
                    shopId = message.shopId,
                    localSn = localSnProvider(),
                    masterSn = message.sourceSn,
                    relayableEventTypes = transferableBusinessEventTypes,
                )
            }
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            CoreLogger.e(
                TAG,
                "business message ACK persist failed messageId=$ackedMessageId message=$message",
                error,
            )
        }
    }

    // Replies to the hop that delivered the message, falling back to its original source; with
    // neither known, no ACK is sent.
    private fun sendBusinessMessageAck(message: BusinessMessage) {
        val targetSn = message.receivedFromSn
            ?.takeIf { it.isNotBlank() }
            ?: message.sourceSn.takeIf { it.isNotBlank() }
            ?: return
        // The ACK is a new message with version 0, the acknowledged id as businessKey, and a body
        // of messageId and processing time. Its type is not ledger-backed, so dispatch writes no
        // outbox record and sends only when the explicit target is an online peer.
        dispatch(
            BusinessMessage(
                messageId = UUID.randomUUID().toString(),
                type = BusinessMessageType.BUSINESS_MESSAGE_ACK,
                shopId = message.shopId,
                0L,
                sourceSn = localSnProvider(),
                sourceEndpoint = localEndpointProvider(),
                targetSns = setOf(targetSn),
                businessKey = message.messageId,
                body = JSONObject()
                    .put("messageId", message.messageId)
                    .put("processedAtMillis", System.currentTimeMillis())
                    .toString(),
                requireAck = false,
            ),
        )
    }

    // Blank ids always get ACQUIRED, so they are never deduplicated. Otherwise, entries older than
    // ten minutes are purged first: at now 1000000, anything last updated before 400000 is
    // removed. A new id is stored as in progress; an in-progress id reports BUSY, and a processed
    // one reports ALREADY_PROCESSED.
    internal fun reserveInMemoryMessage(messageId: String): SyncInboxReservation {
        if (messageId.isBlank()) return SyncInboxReservation.ACQUIRED
        val nowMillis = System.currentTimeMillis()
        return synchronized(processedMessageLock) {
            val staleBefore = nowMillis - IN_MEMORY_MESSAGE_RETENTION_MILLIS
            processedMessages.entries.removeAll { it.value.updatedAtMillis < staleBefore }
            val existing = processedMessages[messageId]
            if (existing == null) {
                processedMessages[messageId] = InMemoryMessageReservation(nowMillis, processed = false)
                // Past 2048 entries, the oldest insertions are evicted even if still in progress;
                // inserting the 2049th id removes the first.
                while (processedMessages.size > IN_MEMORY_MESSAGE_CAPACITY) {
                    val firstKey = processedMessages.keys.firstOrNull() ?: break
                    processedMessages.remove(firstKey)
                }
                SyncInboxReservation.ACQUIRED
            } else if (existing.processed) {
                SyncInboxReservation.ALREADY_PROCESSED
            } else {
                SyncInboxReservation.BUSY
            }
        }
    }

    // Replaces the entry with a processed one stamped now, so retention runs from processing time.
    // An existing key keeps its eviction position, while an entry evicted meanwhile is re-added at
    // the end.
    internal fun markInMemoryMessageProcessed(messageId: String) {
        if (messageId.isBlank()) return
        synchronized(processedMessageLock) {
            processedMessages[messageId] = InMemoryMessageReservation(
                updatedAtMillis = System.currentTimeMillis(),
                processed = true,
            )
        }
    }

    // Removing the entry lets a later delivery of the same id acquire it again.
    internal fun releaseInMemoryMessage(messageId: String) {
        if (messageId.isBlank()) return
        synchronized(processedMessageLock) {
            processedMessages.remove(messageId)
        }
    }

    // Credential targets are never inferred from routes or roles; every other type goes through
    // the general resolver with the current peers and role.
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
                onlinePeers = syncManager.businessPeers,
                knownPeers = syncManager.knownPeers,
                routeResolver = routeResolver,
                localIsHost = syncManager.latestRoleDecision?.localProfile?.isHost,
            )
        }
    }

    // Mirrors the first checks of relayIncomingMessageIfNeeded, so handleIncoming keeps a
    // handler-less message that this host would relay.
    private fun canRelayIncomingMessage(message: BusinessMessage): Boolean {
        val syncManager = syncManagerProvider() ?: return false
        val localIsMaster = syncManager.latestRoleDecision?.localProfile?.isHost == true
        return localIsMaster && shouldRelayIncomingBusinessMessage(message.type)
    }

    // Only a host relays, and only relayable types; the targets exclude both the original source
    // and the local SN.
    private fun relayIncomingMessageIfNeeded(message: BusinessMessage) {
        if (!shouldRelayIncomingBusinessMessage(message.type)) return
        val syncManager = syncManagerProvider() ?: return
        val localIsMaster = syncManager.latestRoleDecision?.localProfile?.isHost == true
        if (!localIsMaster) return

        val localSn = localSnProvider()
        val targets = resolveBusinessMessageTargetSns(
            message = message,
            onlinePeers = syncManager.businessPeers,
            knownPeers = syncManager.knownPeers,
            routeResolver = routeResolver,
            localIsHost = localIsMaster,
        )
            .filter { it != message.sourceSn && it != localSn }
        // The relay copy keeps the original message id with the new targets, and the
        // backend-report flag is carried over explicitly.
        val relayMessage = message.copy(targetSns = targets.toSet()).also {
            it.backendReportSatisfiedOnCurrentDevice = message.backendReportSatisfiedOnCurrentDevice
        }
        val backendReportRequired = BusinessMessageBackendReportPolicy.requiresReport(relayMessage)
        val shouldPersistForMasterBackend = message.type == BusinessMessageType.ORDER_AUDIT_REQUEST ||
            backendReportRequired
        // Persistent types are written to the outbox under the original id when there is a target
        // or a backend record is needed; ORDER_AUDIT_REQUEST is always recorded.
        if (requiresPersistentDelivery(message.type) && (targets.isNotEmpty() || shouldPersistForMasterBackend)) {
            persistOutgoing(
                database = checkNotNull(message.receivedDatabase),
                message = relayMessage,
                payloadJson = BusinessMessageCodec.encode(relayMessage),
                targetSns = targets,
                expectedShopToken = checkNotNull(message.receivedShopScopeToken),
            )
        }
        // With no peer to relay to, a host that owes a backend report closes the empty peer
        // delivery in the ledger.
        if (targets.isEmpty()) {
            // 没有可中继的 peer 但仍需后端上报时，在主机 ledger 中关闭空的 peer 投递。
            if (backendReportRequired) {
                eventLedger.closeEmptyPeerDeliveryForBackend(
                    database = checkNotNull(message.receivedDatabase),
                    expectedShopToken = checkNotNull(message.receivedShopScopeToken),
                    eventId = relayMessage.messageId,
                    shopId = relayMessage.shopId,
                )
            }
            return
        }
        // Non-persistent types are dispatched at once under the receipt token.
        if (!requiresPersistentDelivery(message.type)) {
            val result = dispatch(relayMessage, message.receivedShopScopeToken)
            CoreLogger.i(
                TAG,
                "business message relayed type=${message.type} messageId=${message.messageId} source=${message.sourceSn} targets=${result.targetSns.size} success=${result.successSns.size}",
            )
            return
        }
        // Persistent types are not sent here. They stay in the outbox, and only the wake-up
        // callback runs; a failure of that callback is logged.
        try {
            onReliableMessagePersisted()
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            CoreLogger.e(TAG, "中继已持久化，发送唤醒失败 message=$relayMessage", error)
        }
    }

    // The aggregate id prefers orderId, then tableId, then businessKey, then empty.
    // backendRequired comes from the caller when given, as replay does with the row's own flag.
    // Otherwise it is true only when the policy requires a report and the local device is host or
    // its role is unknown: isHost false gives false, and a null role leaves the decision to the
    // policy.
    private fun persistOutgoing(
        database: CoreRoomDatabase,
        message: BusinessMessage,
        payloadJson: String,
        targetSns: Collection<String>,
        expectedShopToken: ShopDataScopeToken,
        requiresBackendReport: Boolean? = null
    ) {
        eventLedger.enqueueOutgoing(
            database = database,
            expectedShopToken = expectedShopToken,
            eventId = message.messageId,
            shopId = message.shopId,
            sourceSn = message.sourceSn,
            eventType = message.type.name,
            aggregateId = message.orderId?.toString() ?: message.tableId?.toString() ?: message.businessKey ?: "",
            payloadJson = payloadJson,
            targetSns = targetSns,
            backendRequired = requiresBackendReport ?: run {
                // A device known to be a non-host never reports to the backend itself.
                val localProfile = syncManagerProvider()?.latestRoleDecision?.localProfile
                localProfile?.isHost != false && BusinessMessageBackendReportPolicy.requiresReport(message)
            }
        )
    }

    private fun markDispatchFailed(
        database: CoreRoomDatabase,
        message: BusinessMessage,
        error: String,
        expectedShopToken: ShopDataScopeToken
    ) {
        eventLedger.markDispatchFailed(
            database = database,
            expectedShopToken = expectedShopToken,
            eventId = message.messageId,
            shopId = message.shopId,
            error = error
        )
    }

    // Ledger use, durable ACK and persistent delivery all resolve to the same type set.
    private fun BusinessMessageType.requiresPersistentLedger(): Boolean =
        requiresPersistentDelivery()

    private fun BusinessMessageType.requiresDurableAck(): Boolean =
        requiresPersistentLedger()

    // Time of the last change and whether processing finished; an unfinished entry reports BUSY to
    // later deliveries.
    private data class InMemoryMessageReservation(
        val updatedAtMillis: Long,
        val processed: Boolean
    )

    // targetSns holds only the targets still awaiting acknowledgement when the event was staged;
    // payloadBytes is the UTF-8 size used for metrics.
    private data class PendingBusinessReplay(
        val event: SyncOutboxEntity,
        val message: BusinessMessage,
        val payload: SyncPayload,
        val payloadBytes: Long,
        val targetSns: List<String>
    )

    // Grouping key for replay batches; only the target SN is compared.
    private data class ReplayTargetBatchKey(
        val targetSn: String
    )
}

/**
 * Grace period in milliseconds before the first replay of a master data request.
 */
private const val MASTER_DATA_REQUEST_INITIAL_ACK_GRACE_MILLIS = 15_000L

/**
 * True only for a dining-queue change sent to a dining-queue device, which lets it past the
 * replica delivery check; a null peer gives false.
 */
internal fun isQueueTerminalDelta(
    message: BusinessMessage,
    peer: SyncPeer?,
): Boolean {
    return message.type == BusinessMessageType.DINING_QUEUE_CHANGED &&
        peer?.profile?.deviceType == SyncDeviceType.DINING_QUEUE
}

/**
 * True for every type except the two device heartbeat types.
 */
internal fun BusinessMessageType.shouldSerializeBySource(): Boolean =
    this != BusinessMessageType.DEVICE_HEARTBEAT &&
        this != BusinessMessageType.DEVICE_HEARTBEAT_ACK

/**
 * Types a host relays: every type except master data and manual store sync requests, unbinding and
 * inventory changes, further limited by the reset delivery policy.
 */
internal fun shouldRelayIncomingBusinessMessage(type: BusinessMessageType): Boolean =
    type != BusinessMessageType.MASTER_DATA_SYNC_REQUEST &&
        type != BusinessMessageType.MANUAL_STORE_SYNC_REQUEST &&
        type != BusinessMessageType.DEVICE_UNBOUND &&
        type != BusinessMessageType.INVENTORY_CHANGED &&
        BusinessDataResetDeliveryPolicy.shouldRelay(type)

/**
 * The listed types return false and skip the page-transition wait; every other type, including
 * UNKNOWN, returns true.
 */
internal fun BusinessMessageType.shouldYieldForPageTransition(): Boolean =
    when (this) {
        BusinessMessageType.ORDER_PAYMENT_RESULT,
        BusinessMessageType.STAFF_FORCE_LOGOUT,
        BusinessMessageType.STAFF_SESSION_HEARTBEAT,
        BusinessMessageType.DEVICE_HEARTBEAT,
        BusinessMessageType.DEVICE_HEARTBEAT_ACK,
        BusinessMessageType.SHOP_SYNC_CREDENTIALS,
        BusinessMessageType.BUSINESS_MESSAGE_ACK,
        BusinessMessageType.MASTER_DATA_SYNC_REQUEST,
        BusinessMessageType.MANUAL_STORE_SYNC_REQUEST,
        BusinessMessageType.BUSINESS_DATA_RESET,
        BusinessMessageType.DEVICE_UNBOUND,
        -> false
        else -> true
    }

/**
 * All 14 listed types are also in the persistent-delivery set below.
 */
internal fun BusinessMessageType.requiresSynchronousOutboxPersistence(): Boolean =
    this in setOf(
        BusinessMessageType.PICKUP_FACT,
        BusinessMessageType.DINING_QUEUE_CHANGED,
        BusinessMessageType.MASTER_DATA_SYNC_REQUEST,
        BusinessMessageType.KDS_STATE_CHANGED,
        BusinessMessageType.ORDER_PAYMENT_RESULT,
        BusinessMessageType.INVENTORY_CHANGED,
        BusinessMessageType.GOODS_CHANGED,
        BusinessMessageType.HANDOVER_CHANGED,
        BusinessMessageType.ROLE_PERMISSIONS_CHANGED,
        BusinessMessageType.ORDER_AUDIT_REQUEST,
        BusinessMessageType.ORDER_AUDIT_RESULT,
        BusinessMessageType.ORDER_AUDIT_STATUS_CHANGED,
        BusinessMessageType.HELD_ORDER_DELETED,
        BusinessMessageType.BUSINESS_DATA_RESET,
    )

/**
 * The 20 types that the ledger helpers above treat as persistent. For these types, target
 * resolution adds known peers to online ones.
 */
internal fun BusinessMessageType.requiresPersistentDelivery(): Boolean =
    this in setOf(
        BusinessMessageType.PICKUP_FACT,
        BusinessMessageType.DINING_QUEUE_CHANGED,
        BusinessMessageType.DEVICE_UNBOUND,
        BusinessMessageType.TABLE_STATUS_CHANGED,
        BusinessMessageType.KDS_ORDER_EVENT,
        BusinessMessageType.KDS_STATE_CHANGED,
        BusinessMessageType.ORDER_REMARK_CHANGED,
        BusinessMessageType.INVENTORY_CHANGED,
        BusinessMessageType.GOODS_CHANGED,
        BusinessMessageType.ORDER_PAYMENT_RESULT,
        BusinessMessageType.TABLE_CLEAR_SETTINGS_CHANGED,
        BusinessMessageType.HANDOVER_CHANGED,
        BusinessMessageType.ROLE_PERMISSIONS_CHANGED,
        BusinessMessageType.MEMBER_RECHARGE_CHANGED,
        BusinessMessageType.ORDER_AUDIT_REQUEST,
        BusinessMessageType.ORDER_AUDIT_RESULT,
        BusinessMessageType.ORDER_AUDIT_STATUS_CHANGED,
        BusinessMessageType.HELD_ORDER_DELETED,
        BusinessMessageType.MASTER_DATA_SYNC_REQUEST,
        BusinessMessageType.BUSINESS_DATA_RESET,
    )

/**
 * Builds the peer pool from online peers, plus known peers for persistent types. It keeps peers
 * that can receive business messages and share the current environment and a compatible shop.
 * Duplicate SNs are removed, keeping the first, so an online entry wins over a known one. The
 * local SN is not removed here.
 */
internal fun resolveBusinessMessageTargetSns(
    message: BusinessMessage,
    onlinePeers: List<SyncPeer>,
    knownPeers: List<SyncPeer>,
    routeResolver: BusinessMessageRouteResolver = BusinessMessageRouteResolver,
    localIsHost: Boolean? = null,
): List<String> {
    val peers = buildList {
        addAll(onlinePeers)
        if (message.type.requiresPersistentDelivery()) {
            addAll(knownPeers)
        }
    }.filter { peer ->
        canReceiveBusinessMessages(peer.profile) &&
            peer.profile.environment == CoreSyncEnvironment.current &&
            message.shopId.isBusinessShopCompatible(peer.profile.shopId)
    }.distinctBy { peer ->
        peer.profile.sn
    }
    // Broadcast types reach the whole pool or its intersection with the explicit targets; ACK and
    // credential types reach only explicit targets in the pool. For a non-host, hosts elected at
    // 100 and at 200 yield only the one elected at 200; a tie goes to the greater SN, and a pool
    // without hosts yields no target.
    return when {
        message.type == BusinessMessageType.DEVICE_LIST_CHANGED ||
            message.type == BusinessMessageType.DEVICE_UNBOUND ||
            message.type == BusinessMessageType.DEVICE_HEARTBEAT ||
            message.type == BusinessMessageType.BUSINESS_DATA_RESET -> {
            val targetSns = peers.map { peer -> peer.profile.sn }
            // Order follows the pool, not the message's target set.
            if (message.targetSns.isEmpty()) targetSns else targetSns.filter(message.targetSns::contains)
        }
        message.type == BusinessMessageType.DEVICE_HEARTBEAT_ACK ||
            message.type == BusinessMessageType.BUSINESS_MESSAGE_ACK ||
            message.type == BusinessMessageType.SHOP_SYNC_CREDENTIALS -> {
            val targetSnSet = peers.mapTo(LinkedHashSet()) { peer -> peer.profile.sn }
            // Order follows the message's targets; an explicit target missing from the pool is
            // dropped.
            message.targetSns.filter { it in targetSnSet }
        }
        // A non-host device only talks to the most recently elected host.
        localIsHost == false -> peers
            .filter { peer -> peer.profile.isHost == true }
            .sortedWith(
                compareByDescending<SyncPeer> { peer -> peer.profile.masterSinceMillis }
                    .thenByDescending { peer -> peer.profile.sn },
            )
            .take(1)
            .map { peer -> peer.profile.sn }
        else -> {
            // Reached by a host, or by a device with no role decision.
            val targetSnSet = peers.mapTo(LinkedHashSet()) { peer -> peer.profile.sn }
            if (message.targetSns.isNotEmpty()) {
                message.targetSns.filter { it in targetSnSet }
            } else {
                // Without explicit targets, the chosen peers are those whose endpoint the route
                // resolver selects, plus any host for the three types that need a master target.
                val targetEndpoints = routeResolver.resolveTargetEndpoints(message)
                peers.filter { peer ->
                    resolveBusinessEndpoint(peer) in targetEndpoints ||
                        (message.type.requiresMasterTarget() && peer.profile.isHost == true)
                }.map { peer ->
                    peer.profile.sn
                }
            }
        }
    }
}

/**
 * Types that also go to a host peer when targets come from routing.
 */
private fun BusinessMessageType.requiresMasterTarget(): Boolean {
    return this == BusinessMessageType.TABLE_STATUS_CHANGED ||
        this == BusinessMessageType.TABLE_STATUS_SYNC_REQUEST ||
        this == BusinessMessageType.ORDER_PAYMENT_RESULT
}

/**
 * Only the first try of a master data request defers. A zero or future creation time never defers,
 * and rows with any retry are not held back.
 */
internal fun shouldDeferInitialMasterDataRequestReplay(
    type: BusinessMessageType,
    retryCount: Int,
    createdAtMillis: Long,
    nowMillis: Long,
): Boolean {
    return type == BusinessMessageType.MASTER_DATA_SYNC_REQUEST &&
        retryCount == 0 &&
        createdAtMillis > 0L &&
        nowMillis >= createdAtMillis &&
        nowMillis - createdAtMillis < MASTER_DATA_REQUEST_INITIAL_ACK_GRACE_MILLIS
}

/**
 * Sends to each target and returns one result per target, in input order; an Exception from a
 * single target does not escape.
 */
internal fun dispatchBusinessMessageTargets(
    targetSns: List<String>,
    failureContext: (String) -> String = { "" },
    sender: (String) -> Boolean,
): List<BusinessMessageTargetSendResult> {
    // A failing target is traced and reported as not accepted instead of aborting the others.
    fun sendTarget(sn: String): BusinessMessageTargetSendResult {
        val accepted = try {
            sender(sn)
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            val context = try {
                failureContext(sn)
            } catch (contextFailure: Exception) {
                failure.addSuppressed(contextFailure)
                "failure_context_unavailable"
            }
            CoreFlowTrace.start("business_target_failed", "sn=$sn $context failure=${failure.stackTraceToString()}")
            false
        }
        return BusinessMessageTargetSendResult(
            sn = sn,
            sent = accepted,
        )
    }

    // Zero or one target runs on the calling thread, without coroutines.
    if (targetSns.size <= 1) {
        return targetSns.map { sendTarget(it) }
    }
    // Two or more targets run in parallel on the IO dispatcher, while runBlocking holds the
    // calling thread until all finish; awaitAll keeps the input order.
    return runBlocking {
        targetSns
            .map { sn ->
                async(Dispatchers.IO) {
                    sendTarget(sn)
                }
            }
            .awaitAll()
    }
}

/**
 * An empty target set is a broadcast and is handled locally. Otherwise SNs are compared after
 * trimming, so a target of " A1 " matches a local SN of "A1", and a local SN that trims to empty
 * matches no target.
 */
internal fun shouldHandleBusinessMessageLocally(
    message: BusinessMessage,
    localSn: String,
): Boolean {
    if (message.targetSns.isEmpty()) return true
    val normalizedLocalSn = localSn.trim()
    if (normalizedLocalSn.isEmpty()) return false
    return message.targetSns.any { it.trim() == normalizedLocalSn }
}

/**
 * True for every type except the 13 listed, including UNKNOWN. buildMessage uses it to decide
 * whether to stamp a master data version, and replay uses it to retire rows older than the current
 * minimum.
 */
internal fun BusinessMessageType.referencesBusinessDatabaseGeneration(): Boolean =
    this !in setOf(
        BusinessMessageType.PICKUP_REQUEST,
        BusinessMessageType.PICKUP_RESPONSE,
        BusinessMessageType.PICKUP_CALL,
        BusinessMessageType.SHOP_SYNC_CREDENTIALS,
        BusinessMessageType.BUSINESS_DATA_RESET,
        BusinessMessageType.DATABASE_BOOTSTRAP,
        BusinessMessageType.DEVICE_HEARTBEAT,
        BusinessMessageType.DEVICE_HEARTBEAT_ACK,
        BusinessMessageType.BUSINESS_MESSAGE_ACK,
        BusinessMessageType.DEVICE_LIST_CHANGED,
        BusinessMessageType.DEVICE_UNBOUND,
        BusinessMessageType.DEVICE_TYPE_CHANGE_REQUEST,
        BusinessMessageType.DEVICE_TYPE_CHANGE_RESULT,
    )
