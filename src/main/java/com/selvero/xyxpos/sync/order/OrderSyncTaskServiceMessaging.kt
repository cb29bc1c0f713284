/*
 * Sends business messages and handles the types this engine serves. dispatchWithPeerRefresh is the
 * send path, with a single resend after peers are refreshed. resolveStableBusinessMessageId keeps
 * a resend on the same id, and the outbox helpers tie sends to ledger rows. Handlers rely on the
 * receivedSyncManager, receivedShopScopeToken and receivedDatabase fields filled in on receipt;
 * many also require the sender to be the current master. They then apply the message to the staff
 * session registry, the heartbeat tracker and peerBackendIdentities, the device directory, goods,
 * inventory and member data, held order and desk commands, or the replica reset marker. A
 * heartbeat pairs a tracker probe with an ACK that can request a fresh replica snapshot.
 */
package com.selvero.xyxpos.sync.order

import android.content.Context
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryChangedSyncPayload
import com.selvero.xyxpos.core.data.goods.GoodsInventoryLockSyncPayload
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.goods.GoodsStatusChangedSyncPayload
import com.selvero.xyxpos.core.data.goods.GoodsStatusSyncManager
import com.selvero.xyxpos.core.data.member.MemberRechargeLocalRepository
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.HeldOrderDeletion
import com.selvero.xyxpos.core.data.order.HeldOrderDeletionCommands
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.PeerDeviceOnlineStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosStaffLoginSession
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.data.staff.StaffLoginClaimPayload
import com.selvero.xyxpos.core.data.staff.StaffLoginMessageCodec
import com.selvero.xyxpos.core.data.staff.StaffLoginSessionRegistry
import com.selvero.xyxpos.core.data.staff.StaffSessionSyncRequestPayload
import com.selvero.xyxpos.core.data.sync.MasterDataVersionStore
import com.selvero.xyxpos.core.device.CoreDeviceDirectory
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.diningqueue.DiningQueueSync
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageCodec
import com.selvero.xyxpos.sync.message.BusinessMessageDispatchResult
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.model.requiresStaffLogin
import com.selvero.xyxpos.sync.presence.DeviceHeartbeatAckPayload
import com.selvero.xyxpos.sync.presence.DeviceHeartbeatMessageCodec
import com.selvero.xyxpos.sync.presence.DeviceHeartbeatPayload
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Business messages: sending with a peer refresh, message identity, and the handlers of the types
// the engine serves (goods, inventory, KDS, staff sessions, presence, device list).

/**
 * Sends [message] to its targets; when nothing reached them it re-discovers peers once and sends
 * again.
 */
internal suspend fun OrderSyncTaskService.dispatchWithPeerRefresh(
    message: BusinessMessage,
    shopToken: ShopDataScopeToken?,
    refreshPeers: Boolean = true,
    database: CoreRoomDatabase? = null,
    sourceRequest: DeviceControlRequestContext? = null,
): BusinessMessageDispatchResult = withContext(Dispatchers.IO) {
    // A local function, so the first send and the resend use identical arguments; the database
    // overload is used only when a database was given.
    fun send() = if (database != null) {
        businessMessageManager.dispatch(message, shopToken, sourceRequest, database)
    } else {
        businessMessageManager.dispatch(message, shopToken, sourceRequest)
    }
    val first = send()
    // Resends only when refresh is allowed, nobody received the message and at least one target
    // failed. For example, success {} with failed {A} resends, while success {} with failed {} (no
    // targets) returns the first result.
    if (!refreshPeers || first.successSns.isNotEmpty() || first.failedSns.isEmpty()) return@withContext first
    // The manager comes from the source request, otherwise from the bound manager; with neither,
    // the first result stands.
    val manager = sourceRequest?.manager ?: boundManager() ?: return@withContext first
    // A failed refresh is logged and the first result returned; cancellation still propagates.
    try {
        manager.refreshPeers()
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        CoreLogger.w(OrderSyncTaskService.TAG, "业务消息补发前刷新设备失败 message=${message.messageId} ${e.message}")
        return@withContext first
    }
    // Checked again before resending, so the second send never goes out under a request or shop
    // scope that changed meanwhile; either check throws.
    sourceRequest?.requireCurrent()
    shopToken?.let(ShopDataScope::requireUnchanged)
    // The second result is returned whatever it is; there is no further retry.
    send()
}

/**
 * A stable id, so a resend is the same message: an audit request is its batch key
 * (`approval_<detailId>`), audit results and status snapshots and handover snapshots are named by
 * their content, and the types that reuse their business key get it with type and shop; every
 * other message gets null (a random id).
 */
internal fun OrderSyncTaskService.resolveStableBusinessMessageId(
    db: CoreRoomDatabase?,
    shopToken: ShopDataScopeToken?,
    type: BusinessMessageType,
    shopId: Long,
    body: String,
    stableKey: String?,
): String? {
    // A token given alongside must name the same shop, or the id would mix two shops.
    shopToken?.let { require(it.shopId == shopId) { "稳定消息店铺不匹配 token=$it shopId=$shopId" } }
    when (type) {
        // Audit results and status changes get an id built from detailId, status and the body, so
        // identical content yields the same id.
        BusinessMessageType.ORDER_AUDIT_RESULT, BusinessMessageType.ORDER_AUDIT_STATUS_CHANGED -> {
            val root = JSONObject(body)
            return approvalSnapshotMessageId(type, shopId, root.getLong("detailId"), root.getString("status"), body)
        }
        // A handover snapshot is identified by shop, scope generation (the token's, or the one
        // captured now), local sn and body.
        BusinessMessageType.HANDOVER_CHANGED -> return HandoverSnapshotMessageIdentity.create(
            shopId,
            (shopToken ?: ShopDataScope.captureToken()).generation,
            currentLocalSn(),
            body,
        )
        else -> Unit
    }
    // A null or blank business key gives null, which means a random id.
    val key = stableKey?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // Audit requests use their key verbatim, with no type or shop prefix.
    if (type == BusinessMessageType.ORDER_AUDIT_REQUEST) return key
    if (!type.usesBusinessKeyAsStableMessageId()) return null
    CoreLogger.d(OrderSyncTaskService.TAG, "stable business message id type=$type key=$key db=${db != null} bytes=${body.length}")
    // For a type FOO with shopId 7 and key abc the id is foo_7_abc.
    return "${type.name.lowercase()}_${shopId}_$key"
}

/** An inventory change must have left its outbox row before it is sent. */
internal fun OrderSyncTaskService.requireInventoryOutboxPersisted(
    database: CoreRoomDatabase,
    message: BusinessMessage,
    token: ShopDataScopeToken,
) {
    // The row is looked up by messageId and must belong to the token's shop; otherwise this
    // throws.
    val outbox = database.syncLedgerDao().getOutbox(message.messageId)
    check(outbox != null && outbox.shopId == token.shopId) {
        "库存变更消息没有实际 Outbox 记录 messageId=${message.messageId}"
    }
}

/** An audit message already frozen in the outbox for the same event is sent as it was frozen. */
internal fun OrderSyncTaskService.reuseFrozenAuditMessageOrNull(
    database: CoreRoomDatabase,
    message: BusinessMessage,
    token: ShopDataScopeToken,
): BusinessMessage? {
    // Null for a missing row, a row of another shop, a payload that fails to decode, or a type or
    // id mismatch; the caller then keeps its fresh message.
    val outbox = database.syncLedgerDao().getOutbox(message.messageId) ?: return null
    if (outbox.shopId != token.shopId) return null
    val frozen = runCatching { BusinessMessageCodec.decode(outbox.payloadJson, token.shopId) }.getOrNull() ?: return null
    return frozen.takeIf { it.type == message.type && it.messageId == message.messageId }
}

/** An order patch whose targets do not acknowledge it in time is followed by a full order sync. */
internal fun OrderSyncTaskService.scheduleReliablePatchSnapshotFallback(
    type: BusinessMessageType,
    messageId: String,
    orderId: Long?,
    targetSns: List<String>,
    shopToken: ShopDataScopeToken?,
) {
    // Only a positive order id, a token, at least one target and ORDER_REMARK_CHANGED arm the
    // fallback. A request that cannot be captured skips it silently.
    val targetOrderId = orderId?.takeIf { it > 0L } ?: return
    val token = shopToken ?: return
    if (targetSns.isEmpty() || type != BusinessMessageType.ORDER_REMARK_CHANGED) return
    val request = runCatching { captureDeviceControlRequest(token) }.getOrNull() ?: return
    // The database is captured now and handed to the launched fallback together with a
    // background-publication form of the request.
    val database = CoreDatabaseManager.getDatabase()
    scope.launch {
        reliablePatchSnapshotFallback(targetSns, targetOrderId, messageId, database, request.forBackgroundPublication(), token)
    }
}

// ── Staff sessions ─────────────────────────────────────────────────────────

internal suspend fun OrderSyncTaskService.ensureStaffSessionRegistryReady(): Boolean =
    try {
        // Initialization failures are logged and reported as false, so callers skip their work
        // instead of throwing; cancellation is rethrown.
        StaffLoginSessionRegistry.initialize()
        true
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        CoreLogger.e(OrderSyncTaskService.TAG, "员工会话注册表未就绪", e)
        false
    }

/** Tells the peers this device logged [session] in, superseding [supersededSessionIds]. */
internal suspend fun OrderSyncTaskService.dispatchStaffLoginClaim(
    session: PosStaffLoginSession,
    supersededSessionIds: Set<String>,
) {
    // Each claim gets a random requestId, while businessKey stays tied to the session id.
    val payload = StaffLoginClaimPayload(
        requestId = UUID.randomUUID().toString(),
        staffId = session.staffId,
        staffName = session.staffName,
        sessionId = session.sessionId,
        sn = session.sn,
        deviceName = session.deviceName,
        startedAtMillis = session.startedAtMillis,
        supersededSessionIds = supersededSessionIds,
    )
    // A failed send is logged and swallowed, so the caller's login is not undone by a delivery
    // error.
    try {
        dispatchBusinessMessage(
            type = BusinessMessageType.STAFF_LOGIN_CLAIM,
            body = StaffLoginMessageCodec.encodeClaim(payload),
            businessKey = "staff_login_claim_${session.sessionId}",
        )
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        CoreLogger.e(OrderSyncTaskService.TAG, "员工登录声明发送失败 session=${session.sessionId}", e)
    }
}

/** STAFF_LOGIN_CLAIM on the registry: record the claimed session and drop the ones it supersedes. */
internal suspend fun OrderSyncTaskService.handleStaffLoginClaimRegistry(message: BusinessMessage) {
    val token = requireNotNull(message.receivedShopScopeToken)
    val claim = StaffLoginMessageCodec.decodeClaim(message.body) ?: return
    // A device may only claim sessions in its own name.
    require(claim.sn == message.sourceSn) { "员工登录声明来源不一致" }
    if (!ensureStaffSessionRegistryReady()) return
    // Checked after the registry is ready, because initialization can take time.
    ShopDataScope.requireUnchanged(token)
    StaffLoginSessionRegistry.upsert(
        PosStaffLoginSession(
            shopId = token.shopId,
            staffId = claim.staffId,
            staffName = claim.staffName,
            sessionId = claim.sessionId,
            sn = claim.sn,
            deviceName = claim.deviceName,
            startedAtMillis = claim.startedAtMillis,
        )
    )
    // Superseded sessions are dropped only after the new claim is stored.
    StaffLoginSessionRegistry.removeSupersededSessions(claim.supersededSessionIds)
}

internal suspend fun OrderSyncTaskService.handleStaffSessionRemove(message: BusinessMessage) {
    requireNotNull(message.receivedShopScopeToken)
    val payload = StaffLoginMessageCodec.decodeRemove(message.body) ?: return
    // A device may remove its own sessions; the current master may remove any.
    require(payload.sn == message.sourceSn || isCurrentMasterDevice(message.sourceSn)) { "员工会话移除来源无效" }
    if (!ensureStaffSessionRegistryReady()) return
    StaffLoginSessionRegistry.remove(payload.sn, payload.sessionId, payload.removedAtMillis)
}

/** STAFF_SESSION_SNAPSHOT from the master replaces the local registry. */
internal suspend fun OrderSyncTaskService.handleStaffSessionSnapshot(message: BusinessMessage) {
    val token = requireNotNull(message.receivedShopScopeToken)
    val payload = StaffLoginMessageCodec.decodeSnapshot(message.body) ?: return
    // Ignored unless the payload names its sender as master and that sender is the current master.
    if (payload.masterSn != message.sourceSn || !isCurrentMasterDevice(message.sourceSn)) return
    if (!ensureStaffSessionRegistryReady()) return
    // The lambda is handed to replaceFromMaster to re-check the shop scope and the master before
    // the registry is replaced.
    StaffLoginSessionRegistry.replaceFromMaster(
        payload.sessions,
        PosStaffSession.loadCurrentLoginSession(),
        payload.removedSessionIds,
    ) {
        ShopDataScope.requireUnchanged(token)
        check(isCurrentMasterDevice(message.sourceSn)) { "员工会话快照来源已不是主机" }
    }
}

/** STAFF_SESSION_SYNC_REQUEST on the master: answer the requester with the registry snapshot. */
internal suspend fun OrderSyncTaskService.handleStaffSessionSyncRequest(message: BusinessMessage) {
    val manager = requireNotNull(message.receivedSyncManager)
    val request = StaffLoginMessageCodec.decodeSyncRequest(message.body) ?: return
    // Only a confirmed host answers, and only a requester that is a known business peer.
    if (currentLocalIsHost() != true) return
    val peer = manager.getBusinessPeers().firstOrNull { it.profile.sn == request.requesterSn } ?: return
    sendStaffSessionSnapshot(manager, peer, request.requestId)
}

/** The master sends its staff session registry to [peer]. */
internal suspend fun OrderSyncTaskService.synchronizeStaffSessionsWithPeer(manager: MasterSlaveSyncManager, peer: SyncPeer) {
    // A non-host asks instead; the master's handleStaffSessionSyncRequest then answers with
    // sendStaffSessionSnapshot.
    if (manager.latestRoleDecision?.localProfile?.isHost != true) {
        val payload = StaffSessionSyncRequestPayload(UUID.randomUUID().toString(), currentLocalSn(), System.currentTimeMillis())
        dispatchBusinessMessage(
            type = BusinessMessageType.STAFF_SESSION_SYNC_REQUEST,
            body = StaffLoginMessageCodec.encodeSyncRequest(payload),
            targetSns = setOf(peer.profile.sn),
        )
        return
    }
    sendStaffSessionSnapshot(manager, peer, UUID.randomUUID().toString())
}

private suspend fun OrderSyncTaskService.sendStaffSessionSnapshot(
    manager: MasterSlaveSyncManager,
    peer: SyncPeer,
    requestId: String,
) {
    if (!ensureStaffSessionRegistryReady()) return
    // This sn is written into the snapshot as its master, which handleStaffSessionSnapshot
    // compares with the sender.
    val localSn = manager.latestRoleDecision?.localProfile?.sn ?: return
    val snapshot = StaffLoginSessionRegistry.masterSnapshot(requestId, localSn)
    dispatchBusinessMessage(
        type = BusinessMessageType.STAFF_SESSION_SNAPSHOT,
        body = StaffLoginMessageCodec.encodeSnapshot(snapshot),
        targetSns = setOf(peer.profile.sn),
    )
}

/** A device whose purpose no longer needs a staff login drops the staff session it held. */
internal suspend fun OrderSyncTaskService.releaseStaffSessionForDevicePurpose(
    type: SyncDeviceType,
    token: ShopDataScopeToken,
) {
    // A purpose that still needs a staff login keeps its session.
    if (type.requiresStaffLogin()) return
    val database = CoreDatabaseManager.getDatabase()
    val released = PosStaffSession.clearForDevicePurposeChange(database, token) {
        releaseStaffSessionForDevicePurposeIsCurrent(type, type)
    } ?: return
    removeStaffLoginSession(released.staffId, released.sessionId, released.sn, "DEVICE_PURPOSE_CHANGED")
}

/** True while the local config still has the purpose a release was started for. */
internal fun OrderSyncTaskService.releaseStaffSessionForDevicePurposeIsCurrent(
    purpose: SyncDeviceType,
    type: SyncDeviceType,
): Boolean = localConfig?.deviceType == purpose && purpose == type

/**
 * True while the captured device purpose is still the live one and the local config still has the
 * type the release was started for.
 */
internal fun OrderSyncTaskService.releaseStaffSessionForDevicePurposeIsCurrent(
    purpose: com.selvero.xyxpos.core.device.CoreDevicePurposeSnapshot,
    type: SyncDeviceType,
): Boolean = purpose.isCurrent && localConfig?.deviceType == type

/** Staff sessions of devices whose purpose changed while they were offline are removed now. */
internal suspend fun OrderSyncTaskService.recoverStaffPurposeRemovals(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
) {
    ShopDataScope.requireUnchanged(token)
    // Nothing happens without a local config or while its type still needs a login; the predicate
    // re-checks that the type has not changed.
    val type = localConfig?.deviceType ?: return
    if (type.requiresStaffLogin()) return
    val released = PosStaffSession.clearForDevicePurposeChange(database, token) {
        localConfig?.deviceType == type
    } ?: return
    removeStaffLoginSession(released.staffId, released.sessionId, released.sn, "DEVICE_PURPOSE_CHANGED")
}

// ── Presence ───────────────────────────────────────────────────────────────

private val peerBackendIdentities = ConcurrentHashMap<String, OrderSyncTaskService.PeerBackendDeviceIdentity>()

/** The backend identity [expectedDeviceSn] announced in its last heartbeat, while [manager] runs. */
internal fun OrderSyncTaskService.loadPeerBackendDeviceIdentity(
    expectedDeviceSn: String,
    manager: MasterSlaveSyncManager,
    token: ShopDataScopeToken,
): OrderSyncTaskService.PeerBackendDeviceIdentity? {
    requireMembershipRuntime(manager, token)
    // An identity recorded under another shop is not returned.
    return peerBackendIdentities[expectedDeviceSn]?.takeIf { it.shopId == token.shopId }
}

/** Sends a heartbeat to [peer]; a master adds the online devices it confirms. */
internal suspend fun OrderSyncTaskService.sendDeviceHeartbeat(
    heartbeatRequest: DeviceControlRequestContext,
    context: Context,
    peer: SyncPeer,
    authoritativeOnlineSns: Set<String>?,
) {
    heartbeatRequest.requireCurrent()
    val local = heartbeatRequest.readPublishedRole()?.localProfile ?: return
    // The probe is registered under this id; only an ACK carrying the same id clears it
    // (acknowledge in handleDeviceHeartbeatAck).
    val heartbeatId = UUID.randomUUID().toString()
    val probe = deviceHeartbeatTracker.beginProbe(peer.profile.sn, heartbeatId)
    val masterSn = heartbeatRequest.readPublishedRole()?.selectedMasterPeer?.profile?.sn
    val payload = DeviceHeartbeatPayload(
        heartbeatId = heartbeatId,
        sn = local.sn,
        shopId = heartbeatRequest.token.shopId,
        isHost = local.isHost == true,
        deviceType = local.deviceType,
        roleRevision = local.masterSinceMillis,
        backendDeviceId = runCatching {
            // A device info that fails to parse, or an id of 0 or less, sends no backend id.
            JSON.parseObject(OrderSyncBridge.currentLocalDeviceInfoJson())?.getLong("id")
        }.getOrNull()?.takeIf { it > 0L },
        remainingMemory = Runtime.getRuntime().let { it.maxMemory() - (it.totalMemory() - it.freeMemory()) },
        processStartedAtMillis = PROCESS_STARTED_AT_MILLIS,
        sentAtMillis = System.currentTimeMillis(),
        authoritativeOnlineSns = authoritativeOnlineSns,
        deviceDirectoryRevision = CoreDeviceDirectory.heartbeatRevision?.invoke()?.takeIf { it.isNotBlank() },
        // A replica names the copy session it completed against the master it heartbeats.
        replicaSnapshotSession = if (local.isHost != true && peer.profile.sn == masterSn) {
            // Only a replica heartbeating its selected master names a session; a value that is not
            // a String becomes null.
            replicaSnapshotSessionForMaster(heartbeatRequest, peer.profile.sn) as? String
        } else {
            null
        },
    )
    val result = dispatchBusinessMessage(
        type = BusinessMessageType.DEVICE_HEARTBEAT,
        body = DeviceHeartbeatMessageCodec.encode(payload),
        targetSns = setOf(peer.profile.sn),
        expectedShopToken = heartbeatRequest.token,
        sourceRequest = heartbeatRequest,
    )
    // The master link is marked down when the probe says so or when this heartbeat failed to reach
    // the master.
    if (peer.profile.sn == masterSn && (probe.shouldMarkOffline || peer.profile.sn in result.failedSns)) {
        updateMasterCommunicationState(heartbeatRequest, masterSn, false)
    }
    // The peer is marked offline only after the request is confirmed still current.
    if (probe.shouldMarkOffline) {
        CoreLogger.w(OrderSyncTaskService.TAG, "设备心跳连续未确认 peer=${peer.profile.sn} misses=${probe.consecutiveMisses} ctx=$context")
        heartbeatRequest.requireCurrent()
        heartbeatRequest.manager.markPeerOffline(peer.profile.sn)
    }
}

/** DEVICE_HEARTBEAT: record the peer online and answer with an ACK. */
internal suspend fun OrderSyncTaskService.handleDeviceHeartbeat(message: BusinessMessage) {
    val manager = requireNotNull(message.receivedSyncManager)
    val token = requireNotNull(message.receivedShopScopeToken)
    val payload = DeviceHeartbeatMessageCodec.decode(message.body)
    // A heartbeat must name the receiving shop and its own sender.
    require(payload.shopId == token.shopId && payload.sn == message.sourceSn) { "设备心跳身份不一致" }
    deviceHeartbeatTracker.recordInbound(payload.sn)
    manager.applyPeerRoleHeartbeat(payload.sn, payload.isHost, payload.deviceType, payload.roleRevision)
    val context = applicationContext
    // An identity is recorded only for a positive backend id; a missing remainingMemory is stored
    // as 0.
    payload.backendDeviceId?.takeIf { it > 0L }?.let { deviceId ->
        val identity = OrderSyncTaskService.PeerBackendDeviceIdentity(
            shopId = token.shopId,
            deviceSn = payload.sn,
            backendDeviceId = deviceId,
            remainingMemory = payload.remainingMemory ?: 0L,
        )
        peerBackendIdentities[payload.sn] = identity
        if (context != null) handleDeviceHeartbeatOnline(manager, token, context, payload, identity)
        if (currentLocalIsHost() == true) notifyPeerDeviceOnlineIfServingMaster(identity, manager, token)
    }
    // A heartbeat from the current master marks the link up and forwards the directory revision it
    // announces.
    if (payload.isHost && isCurrentMasterDevice(payload.sn)) {
        controlRequestContext(manager)?.let { updateMasterCommunicationState(it, payload.sn, true) }
        payload.deviceDirectoryRevision?.let { CoreDeviceDirectory.onMasterHeartbeat?.invoke(payload.sn, it) }
    }
    val ack = DeviceHeartbeatAckPayload(
        heartbeatId = payload.heartbeatId,
        acknowledgedAtMillis = System.currentTimeMillis(),
        // The master asks a replica whose completed copy session it has not published for a fresh copy.
        replicaSnapshotRequired = if (currentLocalIsHost() == true && !payload.isHost) {
            !com.selvero.xyxpos.sync.recovery.ReplicaSnapshotDelivery.isReadyForSession(
                payload.sn, token, payload.replicaSnapshotSession,
            )
        } else {
            null
        },
    )
    // The ACK goes back to the sender and echoes heartbeatId so the sender's probe can match it.
    dispatchBusinessMessage(
        type = BusinessMessageType.DEVICE_HEARTBEAT_ACK,
        body = DeviceHeartbeatMessageCodec.encodeAck(ack),
        targetSns = setOf(message.sourceSn),
        expectedShopToken = token,
    )
}

/** DEVICE_HEARTBEAT_ACK: the peer is reachable; an ACK from the master marks it connected. */
internal suspend fun OrderSyncTaskService.handleDeviceHeartbeatAck(message: BusinessMessage) {
    val manager = requireNotNull(message.receivedSyncManager)
    val ack = DeviceHeartbeatMessageCodec.decodeAck(message.body)
    // An ACK with an unknown or stale heartbeat id is ignored.
    if (!deviceHeartbeatTracker.acknowledge(message.sourceSn, ack.heartbeatId)) return
    // Only a confirmed replica acts, and only on an ACK from its current master.
    if (!isCurrentMasterDevice(message.sourceSn) || currentLocalIsHost() != false) return
    val request = controlRequestContext(manager) ?: return
    updateMasterCommunicationState(request, message.sourceSn, true)
    if (ack.replicaSnapshotRequired == true) {
        // Without a role decision there is no convergence key and the snapshot request is dropped.
        val roleKey = manager.latestRoleDecision?.let(::roleDataConvergenceKey) ?: return
        reconcileReplicaSnapshot(request, roleKey, request::requireCurrent, message.sourceSn, ack)
    }
}

/** Announces this device (its directory entry) to every registered business peer. */
internal suspend fun OrderSyncTaskService.announceLocalDeviceToRegisteredPeers(
    manager: MasterSlaveSyncManager,
    config: SyncLocalDeviceConfig,
    shopToken: ShopDataScopeToken,
) {
    requireMembershipRuntime(manager, shopToken)
    // A device with no local device info announces nothing.
    val info = OrderSyncBridge.currentLocalDeviceInfoJson().takeIf { it.isNotBlank() } ?: return
    val body = JSONObject().put("sn", config.sn).put("deviceType", config.deviceType.name)
        .put("channelType", config.channelType.name).put("deviceInfo", JSONObject(info)).toString()
    // One DATA payload wrapping the encoded message is built once and sent to every peer over the
    // membership channel, not through dispatchWithPeerRefresh.
    val payload = com.selvero.xyxpos.sync.model.SyncPayload(
        com.selvero.xyxpos.sync.model.SyncPayloadType.DATA,
        BusinessMessageCodec.encode(
            businessMessageManager.buildMessage(
                type = BusinessMessageType.DEVICE_LIST_CHANGED,
                body = body,
                businessKey = "device_info_${config.sn}",
                expectedShopId = shopToken.shopId,
            )
        ),
    )
    manager.getBusinessPeers().forEach { peer ->
        sendDeviceMembershipWithSlot(manager, shopToken, peer.profile.sn, payload)
    }
}

/**
 * DEVICE_LIST_CHANGED received on the membership channel: runs every handler registered for the
 * type (the engine's and the application's, which stores the announced deviceInfo) as the bus
 * would.
 */
internal suspend fun OrderSyncTaskService.handleDeviceMembershipNotice(
    notice: BusinessMessage,
    manager: MasterSlaveSyncManager,
    token: ShopDataScopeToken,
) {
    // Dropped when the manager is no longer the bound one or the shop scope changed.
    if (syncManager !== manager || ShopDataScope.captureTokenOrNull() != token) return
    require(notice.type == BusinessMessageType.DEVICE_LIST_CHANGED) { "设备成员通道消息类型无效 type=${notice.type}" }
    // Fills the fields a bus-delivered message carries, so handlers that requireNotNull them work
    // on this path too.
    notice.receivedShopScopeToken = token
    notice.receivedSyncManager = manager
    notice.receivedDatabase = CoreDatabaseManager.getDatabase()
    businessMessageManager.handlersFor(BusinessMessageType.DEVICE_LIST_CHANGED).forEach { handler ->
        try {
            handler.handle(notice)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            businessMessageManager.logHandlerFailure(notice, e)
        }
    }
}

/** DEVICE_LIST_CHANGED: a peer's directory entry changed; the device directory reloads. */
internal suspend fun OrderSyncTaskService.handleDeviceListChanged(
    businessMessage: BusinessMessage,
    manager: MasterSlaveSyncManager,
    token: ShopDataScopeToken,
) {
    if (syncManager !== manager || ShopDataScope.captureTokenOrNull() != token) return
    require(businessMessage.shopId == token.shopId) { "设备资料通知门店不匹配" }
    // The sn is read leniently; a body without one still reloads the directory but records no
    // inbound contact.
    val sn = runCatching { JSON.parseObject(businessMessage.body)?.getString("sn") }.getOrNull()
    if (!sn.isNullOrBlank()) deviceHeartbeatTracker.recordInbound(sn)
    CoreDeviceDirectory.notifyChanged()
}

// ── Goods, inventory, KDS, remarks, members ────────────────────────────────

private fun OrderSyncTaskService.requireFromMaster(message: BusinessMessage): ShopDataScopeToken {
    // Shared gate: the message must be for the receiving shop and come from the current master,
    // otherwise IllegalArgumentException.
    val token = requireNotNull(message.receivedShopScopeToken)
    require(message.shopId == token.shopId && isCurrentMasterDevice(message.sourceSn)) {
        "${message.type} 必须来自当前主 POS source=${message.sourceSn}"
    }
    return token
}

internal suspend fun OrderSyncTaskService.handleGoodsChanged(message: BusinessMessage) {
    val token = requireFromMaster(message)
    // The host never applies these updates to itself.
    if (currentLocalIsHost() == true) return
    val changed = GoodsStatusSyncManager.applyRemoteChanges(GoodsStatusChangedSyncPayload.decode(message.body), token)
    // Listeners are notified only when some goods actually changed.
    if (changed.isNotEmpty()) OrderSyncBridge.notifyMasterDataImported()
}

internal suspend fun OrderSyncTaskService.handleInventoryChanged(message: BusinessMessage) {
    val token = requireFromMaster(message)
    if (currentLocalIsHost() == true) return
    val database = message.receivedDatabase ?: CoreDatabaseManager.getDatabase()
    val payload = GoodsInventoryChangedSyncPayload.decode(message.body)
    require(payload.shopId == token.shopId) { "库存消息门店不匹配" }
    // The write authority is captured before the apply and used as its transaction fence;
    // validateSource checks the master again during the apply.
    val authority = GoodsInventoryWriteAuthorityRegistry.currentAuthority(token.shopId)
    GoodsInventoryManager.applyRemoteSnapshots(
        database = database,
        expectedShopToken = token,
        masterDataVersion = message.masterDataVersion,
        items = payload.items,
        schemaVersion = payload.schemaVersion,
        transactionFenceAuthority = authority,
        validateSource = { check(isCurrentMasterDevice(message.sourceSn)) { "MASTER_CHANGED" } },
    )
    OrderSyncBridge.notifyInventoryChanged()
}

/** INVENTORY_LOCK from a peer: the master holds the locks it asks for. */
internal suspend fun OrderSyncTaskService.handleInventoryLockChanged(message: BusinessMessage) {
    val token = requireNotNull(message.receivedShopScopeToken)
    // Only a confirmed host holds locks; the policy validates the batch against the sender's sn
    // before locks sync.
    if (currentLocalIsHost() != true) return
    val payload = GoodsInventoryLockSyncPayload.decode(message.body)
    val batch = com.selvero.xyxpos.core.data.goods.GoodsInventoryRemoteLockPolicy.validate(message.sourceSn, payload)
    GoodsInventoryManager.syncLocks(batch.namespacedOwnerId, batch.requests, batch.refreshLease, token)
}

/** KDS_ORDER_EVENT on a kitchen device: its order views refresh. */
internal suspend fun OrderSyncTaskService.handleKdsOrderEventProjection(message: BusinessMessage) {
    val token = requireFromMaster(message)
    // Falls back to the body; optLong gives 0 for a missing id, and the takeIf below turns 0 into
    // null.
    val orderId = message.orderId ?: runCatching { JSONObject(message.body).optLong("orderId") }.getOrNull()
    CoreLogger.d(OrderSyncTaskService.TAG, "KDS 订单事件 orderId=$orderId token=$token")
    OrderSyncBridge.notifyRemoteOrderImportedListenersOnly(orderId?.takeIf { it > 0L })
}

internal suspend fun OrderSyncTaskService.handleOrderRemarkChanged(message: BusinessMessage) {
    requireFromMaster(message)
    // A body that fails to parse or carries no positive id still notifies listeners, with null.
    val orderId = runCatching { JSONObject(message.body).optLong("orderId") }.getOrNull()?.takeIf { it > 0L }
    OrderSyncBridge.notifyRemoteOrderImportedListenersOnly(orderId)
}

internal suspend fun OrderSyncTaskService.handleMemberRechargeChanged(message: BusinessMessage) {
    val token = requireFromMaster(message)
    // The host never applies remote recharges to itself.
    if (currentLocalIsHost() == true) return
    val database = message.receivedDatabase ?: CoreDatabaseManager.getDatabase()
    MemberRechargeLocalRepository.applyRemoteRechargePayload(database, message.body, token)
}

// ── Held orders, desks, dining queue ───────────────────────────────────────

/** On the master: deletes the held orders named in [body] and publishes each deletion. */
internal suspend fun OrderSyncTaskService.executeHeldOrderDeletion(body: JSONObject, token: ShopDataScopeToken): JSONObject {
    ShopDataScope.requireUnchanged(token)
    val database = CoreDatabaseManager.getDatabase()
    val ids = body.getJSONArray("ids")
    val deletions = JSONArray()
    val failed = JSONArray()
    // Each id is handled on its own. For ids [1, 2] where hold 2 is missing, the reply is
    // deletions [fact 1] and failed [2].
    for (index in 0 until ids.length()) {
        val holdId = ids.getLong(index)
        val hold = database.holdOrderDao().getById(holdId, token.shopId)
        if (hold == null) {
            failed.put(holdId)
            continue
        }
        val fact = HeldOrderDeletion(
            holdId = holdId,
            deletedAt = System.currentTimeMillis(),
            orderDeleted = database.orderInfoDao().getByIdForShop(holdId, token.shopId) != null,
            recordId = null,
        )
        // The fact is written in a transaction under an unchanged scope before the snapshot is
        // applied or published.
        ShopDataScope.withUnchanged(token) {
            database.runInTransaction { HeldOrderDeletionCommands.recordInTransaction(fact, token) }
        }
        HeldOrderDeletionCommands.applySnapshot(fact, token)
        // A failed publication is logged and the deletion is still reported; cancellation is
        // rethrown.
        runCatching { publishHeldOrderDeletion(fact, token) }.onFailure {
            if (it is CancellationException) throw it
            CoreLogger.e(OrderSyncTaskService.TAG, "挂单删除发布失败，待恢复补发 holdId=$holdId", it)
        }
        deletions.put(fact.encode())
    }
    return JSONObject().put("deletions", deletions).put("failed", failed)
}

internal suspend fun OrderSyncTaskService.publishHeldOrderDeletion(fact: HeldOrderDeletion, token: ShopDataScopeToken) {
    val result = dispatchBusinessMessage(
        type = BusinessMessageType.HELD_ORDER_DELETED,
        body = fact.encode().toString(),
        orderId = fact.holdId,
        businessKey = "held_order_deleted_${fact.holdId}",
        expectedShopToken = token,
        database = CoreDatabaseManager.getDatabase(),
    )
    // A blank messageId means the message was not recorded, so the fact is marked queued only
    // after a real id comes back.
    check(result.messageId.isNotBlank()) { "挂单删除消息未入账 holdId=${fact.holdId}" }
    HeldOrderDeletionCommands.markQueued(fact, token)
}

/** On the master: cleans a desk as [command] asks, under the current leader term. */
internal suspend fun OrderSyncTaskService.executeDeskCleaning(
    database: CoreRoomDatabase,
    command: com.selvero.xyxpos.core.data.order.DeskCleaningCommand,
    token: ShopDataScopeToken,
): JSONObject {
    // The validator built from the token is handed to the desk command so it can check the leader
    // term while it runs.
    val validate = localCommandValidator(token)
    com.selvero.xyxpos.core.util.OrderUtil.executeDeskCleaningCommand(database, command, token, validate)
    return JSONObject().put("commandId", command.commandId).put("cleaned", true)
}

/** Sends a dining queue action to the master and returns its reply. */
internal suspend fun OrderSyncTaskService.requestDiningQueue(
    scopeToken: ShopDataScopeToken,
    action: String,
    payload: JSONObject,
): JSONObject {
    ShopDataScope.requireUnchanged(scopeToken)
    val manager = requireNotNull(boundManager()) { "MASTER_UNAVAILABLE" }
    // The display-source fence captured here must still be current when DiningQueueSync runs the
    // check lambda; otherwise MASTER_CHANGED.
    val fence = requireNotNull(manager.currentDisplaySourceFenceToken()) { "MASTER_UNAVAILABLE" }
    val request = requireControlRequestContext(manager, scopeToken)
    return DiningQueueSync.request(manager, fence, action, payload) {
        request.requireCurrent()
        check(manager.currentDisplaySourceFenceToken() == fence) { "MASTER_CHANGED" }
    }
}

/** Relays an inventory configuration reply or request to the peer that sent [context]'s message. */
internal suspend fun OrderSyncTaskService.sendInventoryConfigurationMessage(
    type: BusinessMessageType,
    menuId: String,
    flavorId: String,
    effectiveMode: String,
    context: DeviceControlRequestContext,
    database: CoreRoomDatabase,
) {
    // The three strings are, in the order InventoryConfigurationSync passes them: the JSON body,
    // the target device (the leader for a request, the requester for a result) and the requestId
    // that correlates the two.
    context.requireCurrent()
    val body = menuId
    val targetSn = flavorId
    val requestId = effectiveMode
    // A blank target throws before anything is dispatched.
    require(targetSn.isNotBlank()) { "库存设置消息缺少目标设备 type=$type requestId=$requestId" }
    dispatchBusinessMessage(
        type = type,
        body = body,
        businessKey = requestId,
        targetSns = setOf(targetSn),
        expectedShopToken = context.token,
        database = database,
        sourceRequest = context,
    )
}

// ── Business data reset on a replica ───────────────────────────────────────

internal fun OrderSyncTaskService.replicaResetKey(shopId: Long): String = "replica_reset_pending:$shopId"

/** BUSINESS_DATA_RESET from the master: mark the replica for a fresh copy and start it. */
internal suspend fun OrderSyncTaskService.invalidateReplicaAfterResetBody(message: BusinessMessage) {
    val token = requireNotNull(message.receivedShopScopeToken)
    require(message.shopId == token.shopId)
    // Only a confirmed replica resets; a host or an unknown role ignores the message.
    if (currentLocalIsHost() != false) return
    val database = message.receivedDatabase ?: CoreDatabaseManager.getDatabase()
    ShopDataScope.withUnchanged(token) {
        // The marker stores the reset message's id per shop, so a pending reset persists in the
        // database until the reset task handles it.
        database.coreKeyValueDao().insertOrReplace(CoreKeyValueEntity(replicaResetKey(token.shopId), message.messageId))
    }
    resumeReplicaReset()
}

internal fun OrderSyncTaskService.resumeReplicaReset() {
    // The mutex is acquired inside the launched coroutine, so the caller returns at once.
    scope.launch {
        replicaResetMutex.lock()
        resumeReplicaResetTask()
    }
}

/** The sync version barrier of [shopId] is raised to [minimumVersion] in the caller's transaction. */
internal fun OrderSyncTaskService.ensureVersionBarrierClosedBody(
    database: CoreRoomDatabase,
    expectedDatabaseIdentity: Any,
    shopId: Long,
    minimumVersion: Long,
    shopScopeToken: ShopDataScopeToken,
) {
    // The token must match shopId, the database must be the expected instance (compared by
    // identity hash) and a transaction must be open; each failure throws.
    require(shopScopeToken.shopId == shopId) { "版本屏障门店不匹配" }
    check(System.identityHashCode(database) == expectedDatabaseIdentity) { "版本屏障数据库已变化" }
    check(database.inTransaction()) { "版本屏障必须在事务内关闭" }
    // The barrier only rises: with a current minimum of 5 and 7 requested, 7 is installed; with 9
    // already set, nothing changes.
    if (MasterDataVersionStore.minimumRequestVersion(database, shopScopeToken) < minimumVersion) {
        MasterDataVersionStore.installMinimumVersion(shopScopeToken, minimumVersion)
    }
}

/** After a backend payment the handover view of this device is refreshed. */
internal suspend fun OrderSyncTaskService.publishHandoverViewBody(shopId: Long) {
    // Throws when the shop scope no longer matches shopId, before the view is refreshed.
    ShopDataScope.requireUnchanged(shopId)
    OrderSyncBridge.notifyRemoteHandoverChanged()
}

/**
 * Taken once, when this file's top-level properties are initialized, and sent unchanged in every
 * heartbeat.
 */
private val PROCESS_STARTED_AT_MILLIS = System.currentTimeMillis()

