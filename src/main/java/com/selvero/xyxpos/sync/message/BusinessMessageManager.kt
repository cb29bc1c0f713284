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

class BusinessMessageManager(
    private val syncManagerProvider: () -> MasterSlaveSyncManager?,
    private val localSnProvider: () -> String = { "" },
    private val localShopIdProvider: () -> Long?,
    private val localShopTokenProvider: () -> ShopDataScopeToken? = { ShopDataScope.captureToken() },
    private val localEndpointProvider: () -> BusinessMessageEndpoint,
    private val routeResolver: BusinessMessageRouteResolver = BusinessMessageRouteResolver,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler(TAG)),
    private val eventLedger: BusinessMessageEventLedger = PersistentBusinessMessageEventLedger,
    private val localMasterDataVersionProvider: () -> Long = { 0L },
    private val minimumRequestVersionProvider: () -> Long = { 0L },
    private val incomingProcessingGate: suspend (BusinessMessage, suspend () -> Unit) -> Unit = { _, block ->
        block()
    },
    private val withUnchangedShopScope: (ShopDataScopeToken, () -> Unit) -> Unit = { token, block ->
        ShopDataScope.withUnchanged(token, block)
    },
    private val onReliableMessagePersisted: () -> Unit = {},
    private val replicaDeliveryAllowed: (String, ShopDataScopeToken, String) -> Boolean = { peer, token, eventId ->
        ReplicaSnapshotDelivery.canDeliver(peer, token, eventId)
    }
) {
    private val handlers = mutableMapOf<BusinessMessageType, MutableList<BusinessMessageHandler>>()
    private val processedMessageLock = Any()

    private var replayCursor: SyncOutboxEntity? = null

    private var replayCursorScope: Triple<ShopDataScopeToken, Long, String>? = null

    private var replayScanStartedAtMillis: Long = 0L

    private val processedMessages = LinkedHashMap<String, InMemoryMessageReservation>()
    private val dependencyProcessingGate = BusinessMessageDependencyGate()
    private val incomingAdmission = BusinessIncomingAdmission()
    private val replayInProgress = AtomicBoolean(false)
    private val replayRestartRequested = AtomicBoolean(false)
    private val retryWindow = TransientSyncRetryWindow()
    private val acknowledgementQueue = BusinessAcknowledgementQueue(
        scope,
        ::processAcknowledgement,
        { message: BusinessMessage, error: Throwable ->
            CoreLogger.e(TAG, "business ACK processing failed message=$message", error)
        }
    )

    fun registerHandler(
        type: BusinessMessageType,
        handler: BusinessMessageHandler
    ) {
        // One type can have several handlers. The same handler registered twice is stored twice,
        // and unregisterHandler removes only one of those entries.
        handlers
            .getOrPut(type) { mutableListOf() }
            .add(handler)
    }

    fun unregisterHandler(
        type: BusinessMessageType,
        handler: BusinessMessageHandler
    ) {
        // Removing the last handler leaves an empty list under that type.
        handlers[type]?.remove(handler)
    }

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
        // A missing shop id, or one of zero or below, means no bound shop. No message can be built
        // then, whatever expectedShopId says.
        val currentShopId = localShopIdProvider()?.takeIf { it > 0L }
            ?: throw IllegalArgumentException("当前设备未绑定有效店铺，不能创建业务消息")
        val shopId = expectedShopId ?: currentShopId
        // A null expectedShopId falls back to the current shop and always passes. A given one must
        // still equal the current shop, so messages for a previous shop are refused.
        require(shopId == currentShopId) {
            "店铺已切换，拒绝为旧店创建业务消息：expected=$shopId, current=$currentShopId"
        }
        require(messageId.isNotBlank()) { "业务消息缺少 messageId" }
        return BusinessMessage(
            messageId = messageId,
            type = type,
            shopId = shopId,
            masterDataVersion = if (type.referencesBusinessDatabaseGeneration()) {
                // Only types tied to the business database generation carry a version. An explicit
                // value wins over the local provider, and every other type is always sent with 0.
                masterDataVersion ?: localMasterDataVersionProvider()
            } else {
                0L
            },
            senderSn = localSnProvider(),
            senderEndpoint = localEndpointProvider(),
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
        // The message is already stored by this point, so a failed wake-up is only logged.
        // Rethrowing would make the caller treat a persisted message as not persisted.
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

    fun requestReplayFromStart() {
        // This only raises a flag and does not replay anything by itself.
        replayRestartRequested.set(true)
    }

    fun resumeAutomaticReplay(peerSn: String? = null) {
        // The retry window is restarted before the replay flag is set, so a replay does not start
        // under an exhausted window. A null peerSn is passed through unchanged.
        retryWindow.restart(peerSn)
        requestReplayFromStart()
    }

    fun dispatch(
        message: BusinessMessage,
        expectedShopToken: ShopDataScopeToken? = null,
        sourceRequest: DeviceControlRequestContext? = null,
        database: CoreRoomDatabase? = if (message.type.requiresPersistentLedger()) CoreDatabaseManager.getDatabase() else null
    ): BusinessMessageDispatchResult = if (message.type.holdsRealtimePriority()) {
        // Realtime-priority types run inside the history-sync realtime window. Everything else
        // takes the same path without it.
        CoreHistorySyncPriority.window.realtime {
            dispatchWithRealtimePriority(message, expectedShopToken, sourceRequest, database)
        }
    } else {
        dispatchWithRealtimePriority(message, expectedShopToken, sourceRequest, database)
    }

    private companion object {
        private const val ACK_MESSAGE_ID = "messageId"
        private const val ACK_PROCESSED_AT_MILLIS = "processedAtMillis"
        /**
         * An upper bound on processedMessages entries, on top of the time limit.
         */
        private const val MAX_PROCESSED_MESSAGES = 2048
        private const val NANOS_PER_MILLI = 1_000_000L
        /**
         * 600_000 ms is 10 minutes.
         */
        private const val PROCESSED_MESSAGE_TTL_MILLIS = 600_000L
        private const val TAG = "BusinessMessageManager"

        // Names of the message types that are both persisted and relayed onward.
        private val transferableBusinessEventTypes: LinkedHashSet<String> = BusinessMessageType.entries
            .filter { it.requiresPersistentDelivery() && it.shouldRelayIncomingBusinessMessage() }
            .mapTo(LinkedHashSet()) { it.name }
    }
}
