/*
 * Moves master data between the master and its replicas. On the master,
 * sendInitialMasterDataIfNeeded lets only one transfer per key run through
 * activeMasterDataTransfers, builds an encoded snapshot plan, arms an ack timeout and sends it; a
 * failed send unwinds those entries and may requeue a follow-up intent. sendMasterDataToAllPeers
 * and handleMasterDataSyncRequest both funnel into that function. On a replica,
 * installMasterDataRequest feeds masterDataRequests, whose callback sends MASTER_DATA_SYNC_REQUEST
 * via requestMasterDataFromMasterIfNeeded, and importMasterDataSnapshot commits what arrives and
 * completes any manual store receipt. Database bootstrap frames are dispatched and must reach the
 * named target.
 */
package com.selvero.xyxpos.sync.order

import android.content.Context
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.MasterDataVersionStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.masterdata.MasterDataDistributionScope
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncCodec
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncEnvelope
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncMode
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageDispatchResult
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.receivesHostAdvertisements
import com.selvero.xyxpos.sync.task.SyncDataTaskCodec
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

// Master data: the master sends its catalogue, settings and advertisements to the peers as data
// tasks; a replica asks for them with MASTER_DATA_SYNC_REQUEST and imports what arrives.

/** Transfers in flight per target, with the newest one queued behind them. */
private val activeMasterDataTransfers =
    ConcurrentHashMap<MasterDataTransferKey, Pair<MasterDataTransferIntent, MasterDataTransferIntent?>>()

/**
 * Created on first access. Each intent the queue releases becomes one request to the master, and
 * it is dropped silently when ensureManager yields no manager.
 */
private val masterDataRequests by lazy {
    MasterDataRequestQueue(OrderSyncTaskService.scope) { intent ->
        val manager = OrderSyncTaskService.ensureManager() ?: return@MasterDataRequestQueue
        OrderSyncTaskService.requestMasterDataFromMasterIfNeeded(
            manager = manager,
            purpose = intent.purpose,
            syncToken = intent.shopToken,
            syncMode = intent.syncMode,
            sourceBatchNo = intent.sourceBatchNo,
            distributionScope = intent.policy.distributionScope,
            fullDistributionReason = intent.fullDistributionReason,
        )
    }
}

/**
 * Sends master data to [peer] as one data task. A peer that already took its initial data is
 * skipped unless [force] is set. Returns whether the task left this device.
 */
internal suspend fun OrderSyncTaskService.sendInitialMasterDataIfNeeded(
    manager: MasterSlaveSyncManager,
    peer: SyncPeer,
    force: Boolean = false,
    transferPurpose: MasterDataTransferPurpose = MasterDataTransferPurpose.INITIAL_BOOTSTRAP,
    sourceBatchNo: String = "initial_${UUID.randomUUID()}",
    shopToken: ShopDataScopeToken,
    dataSyncMode: MasterDataSyncMode = MasterDataSyncMode.FULL_FOR_BUSINESS_DEVICE,
    distributionScope: MasterDataDistributionScope? = null,
    fullDistributionReason: FullDataDistributionReason? = null,
    sourceDataRevision: Long? = null,
    snapshotSentAt: String? = null,
    retryAttempt: Int = 0,
    manualRequestId: String? = null,
): Boolean {
    // Runs before any state is touched, so a failed membership check leaves
    // activeMasterDataTransfers and the ack maps unchanged.
    requireMembershipRuntime(manager, shopToken)
    val config = localConfig ?: return false
    // The fence's leaderSn, epoch and leaseId are stamped into the envelope. Without a fence the
    // call returns false before any transfer is registered.
    val fence = manager.currentLocalLeaderFenceToken() ?: return false
    val targetSn = peer.profile.sn
    // force bypasses the already-initialized check; sendMasterDataToAllPeers and
    // handleMasterDataSyncRequest always pass true.
    if (!force && targetSn in initializedMasterDataPeerSns) return false
    val sentAt = snapshotSentAt ?: syncSentAt()
    // The key includes manualRequestId, so a manual request never merges with an ordinary transfer
    // to the same target. Only intents with equal shop, source, target, mode and request id share
    // one slot.
    val key = MasterDataTransferKey(shopToken, config.sn, targetSn, dataSyncMode, manualRequestId)
    // Without an explicit revision, the shop's local master data revision is the one advertised in
    // the envelope.
    val intent = MasterDataTransferIntent(
        key = key,
        sourceRevision = sourceDataRevision ?: MasterDataVersionStore.localRevision(shopToken.shopId),
        purpose = transferPurpose,
        sourceBatchNo = sourceBatchNo,
        snapshotSentAt = sentAt,
        syncMode = dataSyncMode,
        distributionScope = distributionScope,
        fullDistributionReason = fullDistributionReason,
        retryAttempt = retryAttempt,
    )
    // A transfer already running for this target absorbs the new one or queues it behind.
    var queuedBehind = false
    // compute is atomic per key. The first caller stores (intent, null) and goes on to send. A
    // later caller hands the active and queued intents to coalesceMasterDataTransfer and stores
    // the pair it decides on. For example, with A active and B arriving, the slot becomes
    // (effectiveActive, queuedLatest) and B is not sent here.
    activeMasterDataTransfers.compute(key) { _, active ->
        if (active == null) {
            intent to null
        } else {
            queuedBehind = true
            val decision = coalesceMasterDataTransfer(active.first, active.second, intent)
            decision.effectiveActive to decision.queuedLatest
        }
    }
    // Reports true although nothing left the device. The merged intent stays in the slot for
    // whoever finishes the active transfer.
    if (queuedBehind) return true
    // A snapshot that cannot be built ends the transfer, so later transfers to this peer still run.
    val plan = try {
        // The slot is freed before rethrowing; otherwise the key would stay occupied and every
        // later transfer to this target would only queue behind it.
        buildMasterDataPlan(config, targetSn, sentAt, fence, intent, dataSyncMode, distributionScope, manualRequestId)
    } catch (e: Throwable) {
        activeMasterDataTransfers.remove(key)
        throw e
    }
    val taskId = plan.meta.taskId
    // Maps the plan's taskId back to the key, so an ack or the timeout job registered under the
    // same taskId can finish the right transfer.
    pendingMasterDataTaskTargets[taskId] = key
    masterDataAckTimeoutJobs[taskId] = scope.launch { masterDataAckTimeout(taskId, key) }
    val sent = try {
        // The lambda is handed to sendTaskPlan so membership can be checked again while the task
        // is being sent.
        sendTaskPlan(manager, targetSn, plan) { requireMembershipRuntime(manager, shopToken) }
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine really stops. Any other exception counts as
        // not sent and takes the cleanup path below.
        if (e is CancellationException) throw e
        CoreLogger.e(OrderSyncTaskService.TAG, "主数据发送失败 target=$targetSn purpose=$transferPurpose", e)
        false
    }
    // Undoes the registration: drops the ack mapping, cancels the timeout and frees the slot.
    // resolveMasterDataFailureFollowUp picks a retry from the failed intent and the queued one,
    // with retryAttempt bumped, for example from 0 to 1.
    if (!sent) {
        pendingMasterDataTaskTargets.remove(taskId)
        masterDataAckTimeoutJobs.remove(taskId)?.cancel()
        finishMasterDataTransfer(key, taskId)?.let { transfer ->
            resolveMasterDataFailureFollowUp(transfer.intent, transfer.queuedLatest)?.let {
                enqueueQueuedMasterDataTransfer(it.copy(retryAttempt = it.retryAttempt + 1))
            }
        }
    }
    return sent
}

/** The data task carrying [intent]'s snapshot; a manual request names its request id in the envelope. */
private fun buildMasterDataPlan(
    config: SyncLocalDeviceConfig,
    targetSn: String,
    sentAt: String,
    fence: com.selvero.xyxpos.sync.model.SyncLeaderFenceToken,
    intent: MasterDataTransferIntent,
    dataSyncMode: MasterDataSyncMode,
    distributionScope: MasterDataDistributionScope?,
    manualRequestId: String?,
) = MasterDataSyncCodec.buildEnvelope(
    database = CoreDatabaseManager.getDatabase(),
    syncMode = dataSyncMode,
    sourceSn = config.sn,
    sourceDisplayName = config.displayName,
    targetSn = targetSn,
    sentAt = sentAt,
    leaderSn = fence.leaderSn,
    leaderEpoch = fence.epoch,
    leaderLeaseId = fence.leaseId,
    targetDeviceSn = targetSn,
    masterDataVersion = intent.sourceRevision,
    distributionScope = distributionScope,
).copy(manualRequestId = manualRequestId).let { envelope ->
    SyncDataTaskCodec.buildPlan(
        fileName = "master_data_$targetSn.json",
        content = MasterDataSyncCodec.encode(envelope),
        contentType = MASTER_DATA_TASK_TYPE,
    )
}

/** Ends the transfer of [key]; returns it with whatever was queued behind it. */
internal fun OrderSyncTaskService.finishMasterDataTransfer(
    key: MasterDataTransferKey,
    envelopeId: String,
): OrderSyncTaskService.CompletedMasterDataTransfer? {
    // remove is atomic, so among the ack, timeout and failure paths only the first gets the pair;
    // the rest get null and do nothing.
    val (intent, queued) = activeMasterDataTransfers.remove(key) ?: return null
    CoreLogger.d(OrderSyncTaskService.TAG, "master data transfer finished task=$envelopeId target=${key.targetSn}")
    return OrderSyncTaskService.CompletedMasterDataTransfer(intent, queued)
}

/**
 * The queued intent runs in its own coroutine on scope, so the failure path above returns without
 * waiting for the retry.
 */
internal fun OrderSyncTaskService.enqueueQueuedMasterDataTransfer(intent: MasterDataTransferIntent) {
    scope.launch { queuedMasterDataTransfer(intent) }
}

/** Sends master data to every business peer that takes data from the master. */
internal suspend fun OrderSyncTaskService.sendMasterDataToAllPeers(
    manager: MasterSlaveSyncManager,
    purpose: MasterDataTransferPurpose,
    sourceBatchNo: String,
    token: ShopDataScopeToken,
    syncMode: MasterDataSyncMode,
    distributionScope: MasterDataDistributionScope?,
    fullDistributionReason: FullDataDistributionReason?,
) {
    // Only a confirmed host distributes; a missing role decision counts as not host.
    if (manager.latestRoleDecision?.localProfile?.isHost != true) return
    // Peers are served one after another. An exception from one (for example a snapshot that
    // cannot be built) stops the remaining peers. Scope is forwarded only for TABLE_SNAPSHOT and
    // the full-distribution reason only for FULL_FOR_BUSINESS_DEVICE; other modes get null.
    manager.getBusinessPeers()
        .filter {
            // Advertisements also go to the signage that takes them from the host.
            OrderSyncTargetPolicy.canReceiveFromMaster(it.profile.deviceType) ||
                (syncMode == MasterDataSyncMode.ADVERTISEMENT_ONLY && it.profile.receivesHostAdvertisements())
        }
        .forEach { peer ->
            sendInitialMasterDataIfNeeded(
                manager = manager,
                peer = peer,
                force = true,
                transferPurpose = purpose,
                sourceBatchNo = sourceBatchNo,
                shopToken = token,
                dataSyncMode = syncMode,
                distributionScope = distributionScope.takeIf { syncMode == MasterDataSyncMode.TABLE_SNAPSHOT },
                fullDistributionReason = fullDistributionReason.takeIf { syncMode == MasterDataSyncMode.FULL_FOR_BUSINESS_DEVICE },
            )
        }
}

/** A replica queues a request for master data; requests for the same shop merge. */
internal fun OrderSyncTaskService.installMasterDataRequest(
    purpose: MasterDataTransferPurpose,
    sourceBatchNo: String,
    expectedShopToken: ShopDataScopeToken,
    syncMode: MasterDataSyncMode,
    distributionScope: MasterDataDistributionScope?,
    fullDistributionReason: FullDataDistributionReason?,
) {
    // Throws when the shop scope has moved on, so a request for a replaced shop never enters the
    // queue.
    ShopDataScope.requireUnchanged(expectedShopToken)
    masterDataRequests.enqueue(
        expectedShopToken,
        MasterDataRequestPolicyIntent(purpose, sourceBatchNo, syncMode, distributionScope, fullDistributionReason),
    )
}

private fun OrderSyncTaskService.buildMasterDataRequest(
    masterSn: String,
    token: ShopDataScopeToken,
    context: MasterDataSyncRequestContext,
    manualStoreItems: ManualStoreItems?,
): BusinessMessage {
    // The context and any manual store items share one JSON object; the master tells the two apart
    // with ManualStoreSyncRequest.isPresent.
    val body = context.writeTo(JSONObject())
    manualStoreItems?.let { ManualStoreSyncRequest.writeTo(body, it) }
    return businessMessageManager.buildMessage(
        type = BusinessMessageType.MASTER_DATA_SYNC_REQUEST,
        body = body.toString(),
        targetSns = setOf(masterSn),
        expectedShopId = token.shopId,
    )
}

/** A replica asks its master for master data; a master or a device without one gets an empty result. */
internal suspend fun OrderSyncTaskService.requestMasterDataFromMasterIfNeeded(
    manager: MasterSlaveSyncManager,
    purpose: MasterDataTransferPurpose,
    syncToken: ShopDataScopeToken,
    syncMode: MasterDataSyncMode,
    sourceBatchNo: String = "request_${UUID.randomUUID()}",
    distributionScope: MasterDataDistributionScope? = null,
    fullDistributionReason: FullDataDistributionReason? = null,
): BusinessMessageDispatchResult {
    requireMembershipRuntime(manager, syncToken)
    val decision = manager.latestRoleDecision ?: return emptyBusinessMessageDispatchResult()
    // isHost != false also rejects an unknown role (null), so only a confirmed replica asks.
    if (decision.localProfile.isHost != false) return emptyBusinessMessageDispatchResult()
    val masterSn = decision.selectedMasterPeer?.profile?.sn ?: return emptyBusinessMessageDispatchResult()
    // An explicit reason is kept for every mode; without one, FULL_FOR_BUSINESS_DEVICE defaults to
    // INITIAL_EMPTY_DEVICE and the other modes send none.
    val context = MasterDataSyncRequestContext(
        purpose = purpose,
        sourceBatchNo = sourceBatchNo,
        syncMode = syncMode,
        distributionScope = distributionScope.takeIf { syncMode == MasterDataSyncMode.TABLE_SNAPSHOT },
        fullDistributionReason = fullDistributionReason
            ?: FullDataDistributionReason.INITIAL_EMPTY_DEVICE.takeIf { syncMode == MasterDataSyncMode.FULL_FOR_BUSINESS_DEVICE },
    )
    // Passing the request into the dispatch makes the peer-refresh resend check that it is still
    // current.
    val request = requireControlRequestContext(manager, syncToken)
    return dispatchWithPeerRefresh(buildMasterDataRequest(masterSn, syncToken, context, null), syncToken, sourceRequest = request)
}

/** The manual store sync of a replica: one request carrying the items whose results it waits for. */
internal fun OrderSyncTaskService.requestMasterDataFromMasterIfNeeded(
    manager: MasterSlaveSyncManager,
    purpose: MasterDataTransferPurpose,
    sourceBatchNo: String,
    token: ShopDataScopeToken,
    source: DeviceControlRequestContext,
    manualStoreItems: ManualStoreItems,
): Deferred<BusinessMessageDispatchResult> = scope.async {
    // Runs inside async, so a stale request, a missing master (MASTER_UNAVAILABLE) or an
    // undelivered request surfaces as an exception when the Deferred is awaited.
    source.requireCurrent()
    val masterSn = requireNotNull(source.readPublishedRole()?.selectedMasterPeer?.profile?.sn) { "MASTER_UNAVAILABLE" }
    val context = MasterDataSyncRequestContext(purpose, sourceBatchNo, MasterDataSyncMode.ADVERTISEMENT_ONLY)
    val result = dispatchWithPeerRefresh(buildMasterDataRequest(masterSn, token, context, manualStoreItems), token, sourceRequest = source)
    // Every target must report success. A partial delivery fails the whole manual sync.
    check(result.isAllSuccess()) { "手动同步请求未送达主机 result=$result manager=${manager.runtimeInstanceId}" }
    result
}

/** Live data from the master, retried with back-off as the purpose allows. */
internal suspend fun OrderSyncTaskService.requestLiveMasterDataFromMasterWithRetry(
    purpose: MasterDataTransferPurpose,
    syncMode: MasterDataSyncMode,
    distributionScopes: MasterDataDistributionScope,
): BusinessMessageDispatchResult {
    // attempt counts from 1. Each pass takes a fresh manager and shop token, so a shop switch
    // between attempts is picked up.
    var attempt = 0
    while (true) {
        attempt++
        val manager = ensureManager() ?: return emptyBusinessMessageDispatchResult()
        val token = ShopDataScope.captureToken()
        val result = try {
            requestMasterDataFromMasterIfNeeded(manager, purpose, token, syncMode, distributionScope = distributionScopes)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            CoreLogger.w(OrderSyncTaskService.TAG, "实时主数据请求失败 attempt=$attempt ${e.message}")
            null
        }
        // Returns at once on full success, or when there were no targets (the empty result given
        // to a host or to a device without a master).
        if (result != null && (result.isAllSuccess() || result.targetSns.isEmpty())) return result
        // With the limit of 3, attempts 1 and 2 may wait masterDataRetryDelayMillis(attempt) and
        // try again if the purpose allows. The final failure returns its result, or an empty one
        // when it threw.
        if (!shouldRetryMasterDataRequest(purpose, attempt, LIVE_REQUEST_MAX_ATTEMPTS)) {
            return result ?: emptyBusinessMessageDispatchResult()
        }
        delay(masterDataRetryDelayMillis(attempt))
    }
}

private const val LIVE_REQUEST_MAX_ATTEMPTS = 3

/** MASTER_DATA_SYNC_REQUEST / MANUAL_STORE_SYNC_REQUEST on the master: send the requester its data. */
internal suspend fun OrderSyncTaskService.handleMasterDataSyncRequest(message: BusinessMessage) {
    // Both fields are set on the message by the receiving side; a message without them throws.
    val manager = requireNotNull(message.receivedSyncManager)
    val token = requireNotNull(message.receivedShopScopeToken)
    requireMembershipRuntime(manager, token)
    // Only a confirmed host serves requests, and only for a sender that is a known business peer.
    if (manager.latestRoleDecision?.localProfile?.isHost != true) return
    val peer = manager.getBusinessPeers().firstOrNull { it.profile.sn == message.sourceSn } ?: return
    val body = JSONObject(message.body)
    // A manual store request runs as its own launched task; this handler returns without waiting
    // for it.
    if (ManualStoreSyncRequest.isPresent(body)) {
        val task = ManualStoreRefreshTask(manager, token, ManualStoreSyncRequest.readFrom(body), peer)
        scope.launch { with(task) { run() } }
        return
    }
    val request = MasterDataSyncRequestContext.decode(body)
    // force = true, so a requester that was already initialized still gets the data it asked for.
    sendInitialMasterDataIfNeeded(
        manager = manager,
        peer = peer,
        force = true,
        transferPurpose = request.purpose,
        sourceBatchNo = request.sourceBatchNo,
        shopToken = token,
        dataSyncMode = request.syncMode,
        distributionScope = request.distributionScope,
        fullDistributionReason = request.fullDistributionReason,
    )
}

/**
 * MANUAL_STORE_SYNC_RESULT on a replica: applies what the reply carries (role permissions, the
 * dining queue config) and completes the waiting item; a bare reply means the master could not
 * sync it.
 */
internal suspend fun OrderSyncTaskService.handleManualStoreResult(message: BusinessMessage) {
    require(isCurrentMasterDevice(message.sourceSn)) { "手动同步结果必须来自当前主 POS" }
    val body = JSONObject(message.body)
    val requestId = body.getString("requestId")
    // A reply is matched by requestId and by the master that sent it. An unmatched reply, for
    // example one already completed, is ignored.
    val (key, receipt) = manualStoreReceipts.entries
        .firstOrNull { it.key.requestId == requestId && it.key.masterSn == message.sourceSn }
        ?.toPair() ?: return
    receipt.requireCurrent()
    // A null task is the role permission item; it counts only when applyManualStoreConfiguration
    // returns true. A missing object, like any unknown task, yields false.
    val accepted = when (receipt.task) {
        null -> body.optJSONObject("rolePermissions")?.let { roles ->
            com.selvero.xyxpos.core.data.permission.PosRolePermissionRepository.applyManualStoreConfiguration(
                com.alibaba.fastjson.JSON.parseObject(roles.toString()),
                key.token,
                receipt.requireCurrent,
            )
        } == true
        com.selvero.xyxpos.core.data.realdata.RealDataSyncTask.DINING_QUEUE_CONFIG -> body.optJSONObject("diningQueueConfig")?.let { reply ->
            val fence = requireNotNull(message.receivedSyncManager?.currentRoleCoordinatorToken()) { "MASTER_UNAVAILABLE" }
            // The reply must carry the lease of the current leader term, so configuration from an
            // earlier master term is rejected with MASTER_CHANGED.
            check(fence.leaderSn == message.sourceSn && reply.getString("leaseId") == fence.leaseId) { "MASTER_CHANGED" }
            val database = message.receivedDatabase ?: CoreDatabaseManager.getDatabase()
            com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction.run(database, key.token, receipt.requireCurrent) {
                com.selvero.xyxpos.sync.diningqueue.DiningQueueSync.applyConfigRow(
                    database, key.token, fence, reply.getLong("sequence"), reply.getString("config"),
                )
            }
            true
        } == true
        else -> false
    }
    completeManualStoreReceipt(requestId, message.sourceSn, accepted)
}

/** Completes the manual store item [requestId] waited for from [masterSn]. */
internal fun OrderSyncTaskService.completeManualStoreReceipt(requestId: String, masterSn: String, accepted: Boolean) {
    val (key, receipt) = manualStoreReceipts.entries
        .firstOrNull { it.key.requestId == requestId && it.key.masterSn == masterSn }
        ?.toPair() ?: return
    // remove(key, receipt) succeeds only for this exact entry, so when this path and
    // importMasterDataSnapshot race, the deferred completes once.
    if (manualStoreReceipts.remove(key, receipt)) receipt.deferred.complete(accepted)
}

/**
 * Imports a master data snapshot received from the master; the commit is published, the shop time
 * zone restored on a signage host, and a manual store item completed.
 */
internal suspend fun OrderSyncTaskService.importMasterDataSnapshot(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    envelope: MasterDataSyncEnvelope,
    manager: MasterSlaveSyncManager,
    sourceMessage: SyncMessage,
): OrderSyncTaskService.AppliedTaskResult {
    // Captured before the commit and handed to finishRemoteSnapshotCommit together with the source
    // message.
    val masterToken = requireNotNull(manager.currentRoleCoordinatorToken()) { "MASTER_UNAVAILABLE" }
    // Passed into the commit so membership and the source master are checked again inside it.
    val validateSource = {
        requireMembershipRuntime(manager, token)
        check(isCurrentMasterDevice(sourceMessage.fromSn)) { "主数据来源已不是当前主机" }
    }
    val publish = MasterDataSyncCodec.commitToDatabase(
        database,
        envelope,
        GoodsInventoryWriteAuthorityRegistry.currentAuthority(token.shopId),
        validateSource,
        token,
    )
    // publish and the import notification are bundled into one action that
    // finishRemoteSnapshotCommit decides when to run.
    val applied = finishRemoteSnapshotCommit(
        { publish(); OrderSyncBridge.notifyMasterDataImported() },
        envelope,
        database,
        token,
        manager,
        masterToken,
        sourceMessage,
    )
    // Only envelopes built for a manual request carry manualRequestId; their item completes as
    // accepted after the commit.
    envelope.manualRequestId?.let { completeManualStoreReceipt(it, sourceMessage.fromSn, true) }
    return applied
}

/** The master keeps the KDS work of its kitchen peers registered. */
internal fun OrderSyncTaskService.syncKdsConfigRulesToSlaves(
    config: SyncLocalDeviceConfig?,
    peers: List<SyncPeer>,
    context: Context,
) {
    val localConfig = config ?: return
    if (currentLocalIsHost() != true) return
    // Only SUB_DEVICE peers go to the registry refresh, and only while this device is host.
    refreshKdsWorkRegistry(context, localConfig, peers.filter { it.profile.deviceType == SyncDeviceType.SUB_DEVICE })
}

/** Sends a database bootstrap frame built by the exchange to [peer]. */
internal suspend fun OrderSyncTaskService.sendDatabaseBootstrapControl(
    request: DeviceControlRequestContext?,
    peer: SyncPeer,
    message: BusinessMessage,
) {
    val source = requireNotNull(request) { "DATABASE_BOOTSTRAP_SOURCE_MISSING" }
    source.requireCurrent()
    // A prebuilt message must target exactly this one peer.
    require(message.targetSns == setOf(peer.profile.sn)) { "数据库通道消息目标不一致" }
    val result = dispatchWithPeerRefresh(message, source.token, sourceRequest = source)
    // Delivery counts only when the peer is in successSns; otherwise this throws with the dispatch
    // result.
    check(peer.profile.sn in result.successSns) { "数据库通道消息未送达 peer=${peer.profile.sn} result=$result" }
}

/** Sends one database bootstrap exchange body to [targetSn] under [request]'s shop. */
internal suspend fun OrderSyncTaskService.sendDatabaseBootstrapControl(
    request: DeviceControlRequestContext?,
    targetSn: String,
    body: String,
) {
    val source = requireNotNull(request) { "DATABASE_BOOTSTRAP_SOURCE_MISSING" }
    source.requireCurrent()
    val message = businessMessageManager.buildMessage(
        type = BusinessMessageType.DATABASE_BOOTSTRAP,
        body = body,
        targetSns = setOf(targetSn),
        expectedShopId = source.token.shopId,
    )
    val result = dispatchWithPeerRefresh(message, source.token, sourceRequest = source)
    // As in the overload above, an undelivered frame throws instead of returning.
    check(targetSn in result.successSns) { "数据库通道消息未送达 peer=$targetSn result=$result" }
}

/** A replica asks the master to open a database bootstrap session. */
@JvmName("sendDatabaseBootstrapSessionRequest")
internal suspend fun OrderSyncTaskService.sendDatabaseBootstrapControl(
    request: DeviceControlRequestContext,
    sessionId: String,
    sourceFingerprint: String,
) {
    request.requireCurrent()
    // The session request goes to the master named in the published role; without one it throws
    // MASTER_UNAVAILABLE.
    val masterSn = requireNotNull(request.readPublishedRole()?.selectedMasterPeer?.profile?.sn) { "MASTER_UNAVAILABLE" }
    val message = businessMessageManager.buildMessage(
        type = BusinessMessageType.DATABASE_BOOTSTRAP,
        body = JSONObject().put("kind", "request").put("sessionId", sessionId).put("sourceFingerprint", sourceFingerprint).toString(),
        targetSns = setOf(masterSn),
        expectedShopId = request.token.shopId,
    )
    val result = dispatchWithPeerRefresh(message, request.token, sourceRequest = request)
    // Throws unless the master is among the peers that received the request.
    check(masterSn in result.successSns) { "数据库通道消息未送达 peer=$masterSn result=$result" }
}
