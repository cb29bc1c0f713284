package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.model.canReceiveBusinessMessages
import com.selvero.xyxpos.sync.model.isBusinessShopCompatible
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking

private const val MASTER_DATA_REQUEST_INITIAL_ACK_GRACE_MILLIS = 15_000L

internal fun isQueueTerminalDelta(
    message: BusinessMessage,
    peer: SyncPeer?,
): Boolean {
    // A null peer, or a peer of any other device type, is not terminal.
    return message.type == BusinessMessageType.DINING_QUEUE_CHANGED &&
        peer?.profile?.deviceType == SyncDeviceType.DINING_QUEUE
}

internal fun BusinessMessageType.shouldSerializeBySource(): Boolean =
    this != BusinessMessageType.DEVICE_HEARTBEAT &&
        this != BusinessMessageType.DEVICE_HEARTBEAT_ACK

internal fun shouldRelayIncomingBusinessMessage(type: BusinessMessageType): Boolean =
    type != BusinessMessageType.MASTER_DATA_SYNC_REQUEST &&
        type != BusinessMessageType.MANUAL_STORE_SYNC_REQUEST &&
        type != BusinessMessageType.DEVICE_UNBOUND &&
        type != BusinessMessageType.INVENTORY_CHANGED &&
        BusinessDataResetDeliveryPolicy.shouldRelay(type)

/**
 * Types not listed, including new ones, yield during page transitions.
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
 * Every type here is also in requiresPersistentDelivery.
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

internal fun resolveBusinessMessageTargetSns(
    message: BusinessMessage,
    onlinePeers: List<SyncPeer>,
    knownPeers: List<SyncPeer>,
    routeResolver: BusinessMessageRouteResolver = BusinessMessageRouteResolver,
    localIsHost: Boolean? = null,
): List<String> {
    // Persistent types also reach known peers that are not online. distinctBy keeps the first
    // entry per sn, so an online entry wins over a known entry for the same device.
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
    return when {
        message.type == BusinessMessageType.DEVICE_LIST_CHANGED ||
            message.type == BusinessMessageType.DEVICE_UNBOUND ||
            message.type == BusinessMessageType.DEVICE_HEARTBEAT ||
            message.type == BusinessMessageType.BUSINESS_DATA_RESET -> {
            val targetSns = peers.map { peer -> peer.profile.sn }
            // An empty target list broadcasts to every eligible peer. Otherwise only requested
            // peers that are also eligible are kept, in peer order.
            if (message.targetSns.isEmpty()) targetSns else targetSns.filter(message.targetSns::contains)
        }
        message.type == BusinessMessageType.DEVICE_HEARTBEAT_ACK ||
            message.type == BusinessMessageType.BUSINESS_MESSAGE_ACK ||
            message.type == BusinessMessageType.SHOP_SYNC_CREDENTIALS -> {
            val targetSnSet = peers.mapTo(LinkedHashSet()) { peer -> peer.profile.sn }
            // These types are never broadcast: an empty target list yields no recipients. The
            // order and any duplicates of message.targetSns are kept.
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
            // Reached when localIsHost is true or null.
            val targetSnSet = peers.mapTo(LinkedHashSet()) { peer -> peer.profile.sn }
            if (message.targetSns.isNotEmpty()) {
                message.targetSns.filter { it in targetSnSet }
            } else {
                // Types needing the master also go to every host peer, even when its endpoint is
                // not resolved for the message.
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

private fun BusinessMessageType.requiresMasterTarget(): Boolean {
    return this == BusinessMessageType.TABLE_STATUS_CHANGED ||
        this == BusinessMessageType.TABLE_STATUS_SYNC_REQUEST ||
        this == BusinessMessageType.ORDER_PAYMENT_RESULT
}

internal fun shouldDeferInitialMasterDataRequestReplay(
    type: BusinessMessageType,
    retryCount: Int,
    createdAtMillis: Long,
    nowMillis: Long,
): Boolean {
    // Only a first attempt with a set creation time is deferred. Example: created at 1000 ms, now
    // 10000 ms gives 9000 ms, under 15000, so it is deferred. At 16000 ms the gap is 15000, so it
    // replays. A clock earlier than createdAt never defers.
    return type == BusinessMessageType.MASTER_DATA_SYNC_REQUEST &&
        retryCount == 0 &&
        createdAtMillis > 0L &&
        nowMillis >= createdAtMillis &&
        nowMillis - createdAtMillis < MASTER_DATA_REQUEST_INITIAL_ACK_GRACE_MILLIS
}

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
            // Cancellation is rethrown rather than caught by the general handler below, so a
            // cancelled send stops the dispatch instead of being reported as an unaccepted target.
            throw failure
        } catch (failure: Exception) {
            val context = try {
                failureContext(sn)
            } catch (contextFailure: Exception) {
                // A failure while building the context is attached to the send failure, so the
                // trace still reports the original error.
                failure.addSuppressed(contextFailure)
                "failure_context_unavailable"
            }
            CoreFlowTrace.start("business_target_failed", "sn=$sn $context failure=${failure.stackTraceToString()}")
            false
        }
        return BusinessMessageTargetSendResult(
            sn = sn,
            accepted = accepted,
        )
    }

    // Zero or one target is sent on the calling thread. Larger lists are sent in parallel on the
    // IO dispatcher, and the call blocks until every send finishes. Results follow the order of
    // targetSns in both paths.
    if (targetSns.size <= 1) {
        return targetSns.map { sendTarget(it) }
    }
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

internal fun shouldHandleBusinessMessageLocally(
    message: BusinessMessage,
    localSn: String,
): Boolean {
    // An untargeted message is handled on every device. A blank local sn never matches an explicit
    // target list. Both sides are trimmed before comparing.
    if (message.targetSns.isEmpty()) return true
    val normalizedLocalSn = localSn.trim()
    if (normalizedLocalSn.isEmpty()) return false
    return message.targetSns.any { it.trim() == normalizedLocalSn }
}

/**
 * This is an exclusion list, so any type not named here, including new ones, counts as referencing
 * the database generation.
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
