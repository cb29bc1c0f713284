package com.selvero.xyxpos.sync.order

import android.content.Context
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.ShopSyncCredentialsStore
import com.selvero.xyxpos.core.data.sync.runIndependentRecoverySteps
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.BusinessDataTransportAuthenticator
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.message.BusinessMessageDispatchResult
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncMasterState
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.model.SyncRoleDecision
import com.selvero.xyxpos.sync.model.shouldSendShopSyncCredentials
import com.selvero.xyxpos.sync.storage.SyncLocalConfigStore
import com.selvero.xyxpos.sync.task.SyncDataTaskCodec
import com.selvero.xyxpos.sync.task.SyncDataTaskMessageKind
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Role changes: what runs when a manager starts or its role decision changes, and how a peer
// that (re)appears is brought up to date.

/** After a manager starts: credentials for its role, a first role recovery, and the local KDS work. */
internal fun OrderSyncTaskService.scheduleInitializedRoleRecovery(manager: MasterSlaveSyncManager) {
    val request = controlRequestContext(manager) ?: return
    scheduleRecoverySteps(
        manager,
        request.token,
        "initializedRole" to suspend { recoverInitializedRole(request, manager) },
        "hostRole" to suspend { scheduleHostRoleRecovery(request, manager) },
        "localKdsWork" to suspend { recoverLocalKdsWork(request, manager) },
    )
}

/** Publishes the committed role to the order bridge in the background. */
internal fun OrderSyncTaskService.scheduleRoleStatePublication(
    decision: SyncRoleDecision,
    request: DeviceControlRequestContext,
) {
    publishLocalRuntimeState(request.manager)
    scope.launch {
        try {
            publishRoleState(request, decision)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            CoreLogger.e(OrderSyncTaskService.TAG, "角色发布失败 decision=$decision", e)
        }
    }
}

/** Persists the master the decision names, so a restart starts from the same master. */
internal fun OrderSyncTaskService.saveMasterState(
    context: Context,
    decision: SyncRoleDecision,
    request: DeviceControlRequestContext,
) {
    request.requireCurrent()
    val master = decision.selectedMasterPeer?.profile
        ?: decision.localProfile.takeIf { it.isHost == true }
        ?: return
    if (master.masterSinceMillis <= 0L) return
    val state = SyncMasterState(request.token.shopId, master.sn, master.masterSinceMillis)
    SyncLocalConfigStore(context).saveMasterState(state) { request.requireCurrent() }
}

/** Tells the app whether this device now serves as master. */
internal suspend fun OrderSyncTaskService.notifyServingMasterRole(decision: SyncRoleDecision) {
    OrderSyncBridge.localServingMasterChangedListener?.invoke(decision.localProfile.isHost == true)
}

/**
 * A new master makes sure the shop credentials exist and are in use before peers are brought up
 * to date. Returns true when this device serves as master for the decision.
 */
internal fun OrderSyncTaskService.prepareMasterRoleTransport(
    decision: SyncRoleDecision,
    request: DeviceControlRequestContext,
    validate: () -> Unit,
    onRoleKeyAccepted: (String?) -> Unit,
): Boolean {
    validate()
    if (!decision.ready || decision.localProfile.isHost != true) return false
    ShopSyncCredentialsStore.ensureForMaster(request.token) { validate() }
    refreshBusinessDataSecurity(request)
    validate()
    onRoleKeyAccepted(roleDataConvergenceKey(decision))
    return true
}

/**
 * A replica copies the master's data; a master picks up the work its outboxes and markers still
 * hold from before the change.
 */
internal suspend fun OrderSyncTaskService.synchronizeBusinessDataAfterRoleChange(
    decision: SyncRoleDecision,
    request: DeviceControlRequestContext,
) {
    request.requireCurrent()
    if (!decision.ready) return
    when (decision.localProfile.isHost) {
        false -> decision.selectedMasterPeer?.profile?.sn?.let { masterSn ->
            copyAuthoritativeDatabaseFromMaster(request, masterSn)
        }
        true -> {
            val database = CoreDatabaseManager.getDatabase()
            runIndependentRecoverySteps(
                listOf(
                    "orderMarkers" to suspend { recoverOrderSyncRequiredMarkers(database, request) },
                    "orderOutbox" to suspend { recoverOrderTaskOutbox(database, request) },
                    "auditOutbox" to suspend { recoverAuditRequestOutboxGaps(database, request, decision) },
                    "heldDeletions" to suspend { recoverHeldOrderDeletions() },
                    "approvalTerminals" to suspend { OrderApprovalPublicationCoordinator.recover(request.token) },
                ),
            ) { step, error ->
                CoreLogger.e(OrderSyncTaskService.TAG, "主机角色业务恢复失败 step=$step token=${request.token}", error)
            }
        }
        null -> Unit
    }
}

/** A peer that (re)appeared: the master sends it credentials, data and sessions; a replica re-copies its master. */
internal suspend fun OrderSyncTaskService.synchronizeConfirmedPeer(
    request: DeviceControlRequestContext,
    peer: SyncPeer,
    context: Context,
    connectionRecovered: Boolean,
) {
    request.requireCurrent()
    val manager = request.manager
    val decision = manager.latestRoleDecision ?: return
    val sn = peer.profile.sn
    markConfirmedPeerOnline(context, sn)
    registerConfirmedKdsPeer(context, peer)
    val steps = buildList<Pair<String, suspend () -> Unit>> {
        if (decision.localProfile.isHost == true) {
            if (shouldSendShopSyncCredentials(decision.localProfile, peer.profile, false)) {
                add("credentials" to suspend { repairPeerCredentials(sn, request, request.token) })
            }
            add("masterData" to suspend { sendConfirmedPeerMasterData(request, manager, peer, connectionRecovered, request.token) })
            add("staffSessions" to suspend { syncConfirmedPeerStaffSessions(request, manager, sn) })
            add("orderOutbox" to suspend { runConfirmedPeerOutboxRound(null, CoreDatabaseManager.getDatabase(), request) })
        } else if (decision.selectedMasterPeer?.profile?.sn == sn) {
            add("snapshot" to suspend {
                synchronizeConfirmedPeerSnapshot(request, null, connectionRecovered, sn, manager, decision, request.token)
            })
        }
    }
    runIndependentRecoverySteps(steps) { step, error ->
        CoreLogger.e(OrderSyncTaskService.TAG, "设备上线同步失败 step=$step peer=$sn token=${request.token}", error)
    }
}

/**
 * Brings the business security of this device and of [peers] in line with the shop credentials:
 * the local profile advertises the current key id, and a master sends the credentials to every
 * peer that lacks them.
 */
internal suspend fun OrderSyncTaskService.reconcileLatestBusinessDataSecurity(
    manager: MasterSlaveSyncManager,
    peers: List<SyncPeer>,
    reason: String,
    requestContext: DeviceControlRequestContext,
) {
    requestContext.requireCurrent()
    val credentials = ShopSyncCredentialsStore.current(requestContext.token) { requestContext.requireCurrent() }
    manager.updateLocalBusinessDataSecurity(BusinessDataTransportAuthenticator.PROTOCOL_VERSION, credentials?.keyId.orEmpty())
    val local = manager.latestRoleDecision?.localProfile ?: return
    val targets = peers
        .filter { shouldSendShopSyncCredentials(local, it.profile, false) }
        .map { it.profile.sn }
        .distinct()
    if (targets.isEmpty()) return
    val failed = coroutineScope { collectFailedSns(targets, manager, requestContext, reason, local) }
    if (failed.isNotEmpty()) {
        CoreLogger.w(OrderSyncTaskService.TAG, "通信凭据补发未完成 reason=$reason failed=$failed token=${requestContext.token}")
    }
}

/** Puts the shop credentials in use on the running manager and re-discovers peers with them. */
internal fun OrderSyncTaskService.refreshBusinessDataSecurity(request: DeviceControlRequestContext) {
    request.requireCurrent()
    val manager = request.manager
    val credentials = ShopSyncCredentialsStore.current(request.token) { request.requireCurrent() } ?: return
    manager.updateLocalBusinessDataSecurity(BusinessDataTransportAuthenticator.PROTOCOL_VERSION, credentials.keyId)
    scope.launch { refreshBusinessDataSecurity(request, manager, credentials) }
}

/** The master hands the shop credentials to [sn]; null when this device cannot. */
internal suspend fun OrderSyncTaskService.sendShopSyncCredentialsToPeer(
    sn: String,
    request: DeviceControlRequestContext,
): BusinessMessageDispatchResult? {
    request.requireCurrent()
    val local = request.manager.latestRoleDecision?.localProfile ?: return null
    if (local.isHost != true) return null
    val credentials = ShopSyncCredentialsStore.current(request.token) { request.requireCurrent() } ?: return null
    val message = businessMessageManager.buildMessage(
        type = BusinessMessageType.SHOP_SYNC_CREDENTIALS,
        body = credentials.json(),
        targetSns = setOf(sn),
        expectedShopId = request.token.shopId,
    )
    return withContext(Dispatchers.IO) { businessMessageManager.dispatch(message, request.token, request) }
}

/** The control-channel handler for one received message, bound to what was current at receipt. */
internal fun prepareMessageDeliveryStep(
    request: DeviceControlRequestContext?,
    manager: MasterSlaveSyncManager,
    fenceToken: SyncLeaderFenceToken?,
    recoverySource: Result<CoreRoomDatabase>,
    message: SyncMessage,
    resolveRecoverySource: Lazy<BackendOrderRecoverySource>,
    decision: SyncRoleDecision?,
): suspend (String, String, JSONObject) -> JSONObject = { source, action, payload ->
    OrderSyncDeliveryHandler(
        request,
        manager,
        requireNotNull(fenceToken ?: manager.currentRoleCoordinatorToken()) { "MASTER_UNAVAILABLE" },
        recoverySource,
        message,
        resolveRecoverySource,
        requireNotNull(decision) { "CONTROL_SOURCE_ROLE_UNAVAILABLE" },
    ).invoke(source, action, payload)
}

/** Data-task frames: chunks are collected per sender; a complete task is applied, a result routed. */
internal fun OrderSyncTaskService.receiveDataTask(
    manager: MasterSlaveSyncManager,
    message: SyncMessage,
    token: ShopDataScopeToken,
    decision: SyncRoleDecision?,
) {
    val task = runCatching { SyncDataTaskCodec.decodeMessage(message.payload.body) }.getOrNull() ?: return
    try {
        when (task.kind) {
            SyncDataTaskMessageKind.START -> dataTaskReceiver.onStart(requireNotNull(task.meta), message.fromSn)
            SyncDataTaskMessageKind.CHUNK -> dataTaskReceiver.onChunk(requireNotNull(task.chunk), message.fromSn)
            SyncDataTaskMessageKind.COMPLETE -> {
                val action = TaskCompleteAction(manager, token, message, requireNotNull(task.complete))
                scope.launch { action() }
            }
            SyncDataTaskMessageKind.RESULT -> handleTaskResult(manager, message, token, requireNotNull(task.result))
        }
    } catch (e: Exception) {
        CoreLogger.e(OrderSyncTaskService.TAG, "数据任务帧处理失败 source=${message.fromSn} kind=${task.kind} decision=$decision", e)
    }
}
