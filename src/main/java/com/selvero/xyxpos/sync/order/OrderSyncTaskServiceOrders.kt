/*
 * Replicates orders between devices as data tasks: senders build a task plan from an order
 * snapshot or a signed order command, push its frames through the sync manager, and wait for the
 * matching RESULT through the orderTaskImportAcks registry, which each sender registers with
 * before sending and unregisters from in a finally block. Receivers reserve an inbox lease in
 * SyncEventLedger under an event id taken from the task, apply the content, mark it processed, and
 * answer with a RESULT. Changed orders are coalesced per shop token and order id in orderSyncJobs,
 * or frozen into ledger outbox rows so that recoverOrderTaskOutbox can resend them later under the
 * current leader fence. On the master, committed commands then publish follow-up notices: order
 * snapshots, paid dispatch, remark, inventory and kitchen events.
 */
package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderCommandPresentationCapture
import com.selvero.xyxpos.core.data.order.OrderMutationCommitResult
import com.selvero.xyxpos.core.data.order.OrderMutationReceiptStore
import com.selvero.xyxpos.core.data.order.OrderMutationSubmitResult
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.OrderSyncRequiredMarker
import com.selvero.xyxpos.core.data.order.OrderSyncRequiredMarkerStore
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.MasterDataVersionStore
import com.selvero.xyxpos.core.data.sync.SyncEventLedger
import com.selvero.xyxpos.core.data.sync.SyncInboxReservation
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncCodec
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncEnvelope
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncPayload
import com.selvero.xyxpos.sync.model.SyncPayloadType
import com.selvero.xyxpos.sync.model.SyncRoleDecision
import com.selvero.xyxpos.sync.task.SyncDataTaskCodec
import com.selvero.xyxpos.sync.task.SyncDataTaskComplete
import com.selvero.xyxpos.sync.task.SyncDataTaskPlan
import com.selvero.xyxpos.sync.task.SyncDataTaskResult
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

// Orders over the LAN: order snapshots go from the master to every peer (and from a replica to
// the master), order commands go from a replica to the master; both travel as data tasks that the
// receiver acknowledges with a task RESULT.

private const val TASK_ACK_TIMEOUT_MILLIS = 30_000L
/**
 * Budget handed to sendPayloadSequenceToPeer for pushing every frame of one plan, separate from
 * the RESULT wait above.
 */
private const val TASK_SEND_TIMEOUT_MILLIS = 30_000L
/**
 * Event type of the order outbox rows; freezeOrderSyncRequiredMarker writes rows under it and
 * recoverOrderTaskOutbox reads them back by it, for both snapshots and commands.
 */
private const val ORDER_OUTBOX_EVENT = "ORDER_SYNC_TASK_OUTBOX"

/** A signed order command ready to send to the leader (or to run locally). */
internal data class PreparedOrderMutationPlan(
    val envelope: OrderMutationEnvelope,
    val plan: SyncDataTaskPlan,
    val fence: SyncLeaderFenceToken,
)

/**
 * Builds a new formatter on each call, because SimpleDateFormat must not be shared between
 * threads; Locale.ROOT keeps the digits ASCII, and the time is in the JVM's default time zone, to
 * the second.
 */
internal fun syncSentAt(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date())

/** Sends a data task to [targetSn]; false when the transport did not take every frame. */
internal suspend fun sendTaskPlan(
    manager: MasterSlaveSyncManager,
    targetSn: String,
    plan: SyncDataTaskPlan,
    validate: () -> Unit,
): Boolean = withContext(Dispatchers.IO) {
    /**
     * Each encoded task message becomes one COMMAND payload in order; the call runs on the IO
     * dispatcher and passes validate through, so the transport can stop a stale request.
     */
    manager.sendPayloadSequenceToPeer(
        targetSn,
        SyncDataTaskCodec.encodePlanMessages(plan).map { SyncPayload(SyncPayloadType.COMMAND, it) },
        TASK_SEND_TIMEOUT_MILLIS,
        false,
        validate,
    )
}

/**
 * Keyed by shop scope token and order id, so the same order id under another shop scope gets its
 * own coalescing state and job.
 */
private val orderSyncJobs = ConcurrentHashMap<Pair<ShopDataScopeToken, Long>, OrderSnapshotCoalescingState>()

/** Schedules the order's snapshot to its peers; changes while a send runs coalesce into one more. */
internal fun OrderSyncTaskService.enqueueOrderSyncForOrigin(
    database: CoreRoomDatabase,
    orderId: Long,
    request: DeviceControlRequestContext,
) {
    // Ids of zero or below are never scheduled.
    if (orderId <= 0L) return
    val key = request.token to orderId
    // Loops only to replace a closed state; each pass either returns or removes a dead state and
    // tries again.
    while (true) {
        val state = orderSyncJobs.getOrPut(key) { OrderSnapshotCoalescingState() }
        // A closed state belongs to a finished job; it is replaced by a fresh one.
        // The first change of a fresh state yields generation 2; later ones coalesce into its job.
        val generation = state.markChanged()
        // Removes only if the map still holds this very state, so a fresh state that another
        // caller has already installed is not dropped.
        if (generation == null) {
            orderSyncJobs.remove(key, state)
            continue
        }
        // A generation above 2 means a job for this state is already launched; nothing more is
        // launched here, and the change is left to that job.
        if (generation > 2L) return
        // Runs on the service scope, not the caller's scope, under the background-publication form
        // of the request. When it ends, the finally block removes the key only while it still maps
        // to this state.
        scope.launch {
            try {
                orderSyncJob(orderId, state, database, request.forBackgroundPublication())
            } finally {
                orderSyncJobs.remove(key, state)
            }
        }
        return
    }
}

/**
 * Sends the current snapshot of [orderId] once: the master to every peer that takes orders, a
 * replica to the master. False stops the job (nothing can be sent under this request).
 */
internal suspend fun OrderSyncTaskService.runOrderSyncCycle(
    database: CoreRoomDatabase,
    orderId: Long,
    request: DeviceControlRequestContext,
): Boolean {
    // Checked again after the IO load, because the request can go stale while the bundle is read.
    request.requireCurrent()
    val manager = request.manager
    val token = request.token
    // Missing local config or no coordinator fence returns false, which stops the job instead of
    // retrying.
    val config = localConfig ?: return false
    val fence = manager.currentRoleCoordinatorToken() ?: return false
    // A null bundle returns true: there is nothing to send, and this counts as success rather than
    // as a failure.
    val bundle = withContext(Dispatchers.IO) {
        LocalTableOrderRepository(databaseProvider = { database }).loadOrderSyncBundle(orderId)
    } ?: return true
    request.requireCurrent()
    // The envelope carries the fence captured above and this shop's local master data revision, so
    // receivers can judge the term and the data version it was built under.
    val envelope = OrderSyncCodec.buildEnvelope(
        bundle = bundle,
        sourceSn = config.sn,
        sourceDisplayName = config.displayName,
        sentAt = syncSentAt(),
        masterDataVersion = MasterDataVersionStore.localRevision(token.shopId),
        leaderFence = fence,
    )
    val plan = PreparedOrderSyncPlanOf(envelope, fence)
    // Persisted targets are empty here; only discovered peers whose device type can receive from
    // the master are offered to the route policy, together with the coordinator's sn.
    val targets = OrderSyncRoutePolicy.targets(
        localSn = config.sn,
        coordinatorSn = fence.leaderSn,
        persistedTargets = emptySet(),
        discoveredTargets = manager.getBusinessPeers()
            .filter { OrderSyncTargetPolicy.canReceiveFromMaster(it.profile.deviceType) }
            .map { it.profile.sn }
            .toSet(),
    )
    // canSend compares the fence captured at the start with the coordinator token read now, so a
    // role change during this cycle drops the peers instead of sending under an old term.
    val peers = manager.getBusinessPeers().filter {
        it.profile.sn in targets &&
            OrderSyncRoutePolicy.canSend(fence, manager.currentRoleCoordinatorToken(), config.sn, it.profile.sn)
    }
    // No reachable target counts as done and returns true.
    if (peers.isEmpty()) return true
    val context = applicationContext ?: return false
    // coroutineScope waits for every per-peer send. The cycle is true only when every result is
    // completed, so one failing peer makes the cycle false.
    val results = coroutineScope {
        sendOrderToPeers(peers, database, manager, plan, token, request::requireCurrent, orderId, context)
    }
    return results.all { it.completed }
}

/**
 * The task file is named after the order id; order 42, for example, becomes "order_42.json". A
 * plan is built afresh on each call, unlike the command plan, which uses buildStablePlan.
 */
internal fun PreparedOrderSyncPlanOf(envelope: OrderSyncEnvelope, fence: SyncLeaderFenceToken) =
    OrderSyncTaskService.PreparedOrderSyncPlan(
        envelope = envelope,
        plan = SyncDataTaskCodec.buildPlan(
            fileName = "order_${envelope.order.id}.json",
            content = OrderSyncCodec.encode(envelope),
            contentType = OrderSyncCodec.TASK_TYPE_ORDER_SYNC,
        ),
        fence = fence,
    )

/** Sends [plan] to [targetSn] and waits for its import RESULT. */
internal suspend fun OrderSyncTaskService.sendOrderPlanAndAwaitImportAck(
    database: CoreRoomDatabase,
    manager: MasterSlaveSyncManager,
    targetSn: String,
    plan: OrderSyncTaskService.PreparedOrderSyncPlan,
    token: ShopDataScopeToken,
    validateExecution: () -> Unit,
): OrderSyncTaskService.OrderSyncAttemptResult {
    // Registered before the send, so that a RESULT arriving quickly already finds its waiter. It
    // is matched on task id, target sn, shop id and local sn.
    val registration = orderTaskImportAcks.register(plan.plan.meta.taskId, targetSn, token.shopId, currentLocalSn())
    try {
        // A transport refusal is reported as not completed and retryable, without waiting for any
        // RESULT.
        if (!sendTaskPlan(manager, targetSn, plan.plan, validateExecution)) {
            return OrderSyncTaskService.OrderSyncAttemptResult(false, true, "TRANSPORT_UNAVAILABLE")
        }
        // A missing RESULT after 30 s is reported as a retryable ACK_TIMEOUT.
        val ack = withTimeoutOrNull(TASK_ACK_TIMEOUT_MILLIS) { registration.await() }
            ?: return OrderSyncTaskService.OrderSyncAttemptResult(false, true, "ACK_TIMEOUT")
        // Re-validated after a wait of up to 30 s; a stale request throws here instead of
        // returning a result.
        validateExecution()
        CoreLogger.d(OrderSyncTaskService.TAG, "order import ack target=$targetSn result=${ack.result} db=${System.identityHashCode(database)}")
        // The peer's success, retryable flag and message are passed through unchanged, together
        // with the full RESULT.
        return OrderSyncTaskService.OrderSyncAttemptResult(ack.result.success, ack.result.retryable, ack.result.message, ack.result)
    } finally {
        // Unregistered on every exit, including throws and cancellation, so the registry never
        // holds a finished waiter.
        orderTaskImportAcks.unregister(registration)
    }
}

/** Signs the frozen command with the leader fence and builds its data task. */
internal fun OrderSyncTaskService.prepareOrderMutationPlan(
    frozen: OrderMutationEnvelope,
    fence: SyncLeaderFenceToken,
): PreparedOrderMutationPlan {
    // The signature binds the command to the given fence. Outbox recovery signs the same frozen
    // command again with whatever fence is current when it resends.
    val signed = OrderMutationCodec.sign(frozen, fence)
    return PreparedOrderMutationPlan(
        envelope = signed,
        plan = SyncDataTaskCodec.buildStablePlan(
            fileName = "order_command_${signed.commandId}.json",
            content = OrderMutationCodec.encode(signed),
            contentType = OrderMutationCodec.TASK_TYPE_ORDER_MUTATION,
        ),
        fence = fence,
    )
}

/**
 * A replica sends the command to the leader and waits for its committed receipt. A command
 * submitted with a presentation capture is confirmed by whichever comes first: the leader's order
 * snapshot carrying its receipt (memory-first; storing the copy and the acknowledgement continue in
 * the background) or the task RESULT, after which the copy the caller reads next is awaited.
 */
internal suspend fun OrderSyncTaskService.sendOrderMutationPlanAndAwaitCommit(
    database: CoreRoomDatabase,
    manager: MasterSlaveSyncManager,
    leaderSn: String,
    prepared: PreparedOrderMutationPlan,
    token: ShopDataScopeToken,
    validate: () -> Unit,
): OrderMutationSubmitResult {
    // The command id names the presentation capture registration, and it is what every rejection
    // reports.
    val commandId = prepared.envelope.commandId
    val registration = orderTaskImportAcks.register(prepared.plan.meta.taskId, leaderSn, token.shopId, currentLocalSn())
    // The capture comes from the caller's coroutine context; without one, only the task RESULT can
    // confirm the command.
    val capture = kotlin.coroutines.coroutineContext[OrderCommandPresentationCapture]
    // The capture scope is closed in finally unless it is handed off to the background persistence
    // job below.
    var captureScope = capture?.register(commandId)
    try {
        // A transport refusal rejects the command as unreachable; nothing is awaited.
        if (!sendTaskPlan(manager, leaderSn, prepared.plan, validate)) {
            return OrderMutationSubmitResult.Rejected(commandId, "ORDER_MUTATION_MASTER_UNREACHABLE")
        }
        // Waits up to 30 s for whichever confirmation comes first, the snapshot or the RESULT.
        val confirmation = withTimeoutOrNull(TASK_ACK_TIMEOUT_MILLIS) { awaitOrderMutationConfirmation(registration, capture) }
            ?: return OrderMutationSubmitResult.Rejected(commandId, "ORDER_MUTATION_ACK_TIMEOUT")
        validate()
        // A memory receipt exists only when a snapshot arrived and it matches this signed
        // envelope.
        val memoryReceipt = confirmation.snapshot?.confirmedMemoryReceipt(prepared.envelope)
        if (memoryReceipt != null && capture != null) {
            // The scope is moved to the background job and the local variable is nulled, so the
            // finally block here does not close it while that job still runs.
            val handedOff = captureScope
            captureScope = null
            // Launched on the service scope, so it outlives this call; membership is checked again
            // through the supplied lambda instead of this request.
            scope.launch {
                try {
                    // The caller's execution has ended by now; the runtime of the shop binds the rest.
                    ContinueAcceptedOrderPersistenceJob(
                        { requireMembershipRuntime(manager, token) },
                        CoreFlowTrace.current(), prepared.envelope, database, token, leaderSn, capture,
                    ).run()
                } finally {
                    handedOff?.close()
                }
            }
            return OrderMutationSubmitResult.Committed(memoryReceipt)
        }
        // When the snapshot came first without a matching receipt, the RESULT is awaited for up to
        // another 30 s, so this path can wait 60 s in all before the persistence wait.
        val ack = confirmation.ack ?: withTimeoutOrNull(TASK_ACK_TIMEOUT_MILLIS) { registration.await() }
            ?: return OrderMutationSubmitResult.Rejected(commandId, "ORDER_MUTATION_ACK_TIMEOUT")
        validate()
        val result = ack.result
        // A blank error code is reported as ORDER_MUTATION_REJECTED.
        if (!result.success) return OrderMutationSubmitResult.Rejected(commandId, result.errorCode.ifBlank { "ORDER_MUTATION_REJECTED" })
        // Missing fields fall back: a blank command id becomes our own id, a null order id becomes
        // the request's order id, and a null revision becomes 0.
        val receipt = OrderMutationCommitResult(
            commandId = result.commandId.ifBlank { commandId },
            orderId = result.orderId ?: prepared.envelope.request.orderId,
            orderRevision = result.orderRevision ?: 0,
            detailId = result.detailId,
            paymentId = result.paymentId,
            pendingApproval = result.pendingApproval,
            affectedOrderIds = result.affectedOrderIds,
        )
        // Commands pending approval skip the wait for the stored copy.
        if (capture != null && !receipt.pendingApproval) {
            // The caller reads its copy next; the leader's snapshot of the committed order is stored first.
            withTimeoutOrNull(TASK_ACK_TIMEOUT_MILLIS) { capture.persistenceCompleted.await() }
                ?: CoreLogger.w(OrderSyncTaskService.TAG, "主机已提交，本机副本未在时限内保存 command=$commandId")
            validate()
        }
        // The acknowledgement is scheduled before returning Committed, on the RESULT path only.
        scheduleCommittedOrderAcknowledgement(database, prepared.envelope, token, leaderSn)
        return OrderMutationSubmitResult.Committed(receipt)
    } finally {
        // Closes the capture scope unless it was handed off, then drops the RESULT waiter.
        captureScope?.close()
        orderTaskImportAcks.unregister(registration)
    }
}

/** The master runs its own command through the same path a received one takes. */
internal suspend fun OrderSyncTaskService.executeLocalOrderMutationCommand(
    database: CoreRoomDatabase,
    manager: MasterSlaveSyncManager,
    prepared: PreparedOrderMutationPlan,
    token: ShopDataScopeToken,
    validate: () -> Unit,
): OrderMutationSubmitResult {
    // The command is reserved in the local inbox under its command id as the event id, with this
    // device as the source, exactly as a received command would be.
    val localSn = currentLocalSn()
    val content = OrderMutationCodec.encode(prepared.envelope)
    val eventId = prepared.envelope.commandId
    // A null lease means this command id was already reserved. A stored receipt then makes the
    // call idempotent; otherwise it is rejected as a duplicate.
    val lease = SyncEventLedger.reserveIncomingWithLease(
        database = database,
        expectedShopToken = token,
        eventId = eventId,
        shopId = token.shopId,
        sourceSn = localSn,
        eventType = "ORDER_MUTATION",
    ).leaseReceivedAtMillis ?: return loadLocalOrderMutationReceipt(database, token, prepared.envelope, "duplicate_local_command")
        ?.let { OrderMutationSubmitResult.Committed(it) }
        ?: OrderMutationSubmitResult.Rejected(eventId, "ORDER_MUTATION_DUPLICATE")
    // The command body receives a synthetic message from this device to itself. The caller's trace
    // is reused, or a new one is started under the command id.
    val applied = applyOrderMutationCommandBody(
        database = database,
        manager = manager,
        expectedShopToken = token,
        content = content,
        commandTrace = CoreFlowTrace.current() ?: CoreFlowTrace.start("local_order_command", eventId),
        sourceMessage = SyncMessage(localSn, token.shopId, localSn, SyncPayload(SyncPayloadType.COMMAND, content)),
        execution = kotlin.coroutines.coroutineContext,
        validateExecution = validate,
        syncInboxEventId = eventId,
        syncInboxLeaseReceivedAtMillis = lease,
    )
    // Marked processed once the body returns, even when it committed nothing; a throw from the
    // body leaves the lease unmarked.
    SyncEventLedger.markIncomingProcessedWithLease(database, token, eventId, token.shopId, lease)
    val receipt = applied.mutationCommit ?: return OrderMutationSubmitResult.Rejected(eventId, "ORDER_MUTATION_NOT_COMMITTED")
    // The notices (remark, inventory, kitchen) the commit left in its publication row go out now.
    manager.latestRoleDecision?.let { recoverCommittedMutationPublications(database, manager, token, it) }
    return OrderMutationSubmitResult.Committed(receipt)
}

/**
 * The receipt is looked up by order id, source sn, command id, request fingerprint and request
 * type; a miss is logged with the caller's reason and returns null.
 */
internal fun OrderSyncTaskService.loadLocalOrderMutationReceipt(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    envelope: OrderMutationEnvelope,
    reason: String,
): OrderMutationCommitResult? = OrderMutationReceiptStore.load(
    database,
    token,
    token.shopId,
    envelope.request.orderId,
    envelope.sourceSn,
    envelope.commandId,
    envelope.requestFingerprint,
    envelope.request.type,
).also { if (it == null) CoreLogger.w(OrderSyncTaskService.TAG, "本地订单命令收据缺失 reason=$reason command=${envelope.commandId}") }

/**
 * After the master committed a peer's command: the committed order goes to every peer, the paid
 * dispatch is queued, and the approval and kitchen notices follow.
 */
internal suspend fun OrderSyncTaskService.compensateCommittedOrderMutation(
    source: CommittedMutationPublicationSource,
    targetSn: String,
    envelope: OrderMutationEnvelope,
    receipt: OrderMutationCommitResult,
    notifyNewApproval: Boolean,
    committedSnapshot: Any? = null,
) {
    // Validated before anything is enqueued; a stale source throws and publishes nothing.
    source.validate()
    (receipt.affectedOrderIds + receipt.orderId).distinct().forEach { orderId ->
        enqueueOrderSyncForOrigin(source.database, orderId, source.transportRequest)
    }
    enqueuePaidDispatchForReceipt(receipt, source)
    // Runs under the role decision captured in the source, not a fresh one.
    recoverCommittedMutationPublications(source.database, source.request.manager, source.token, source.originalRole)
    CoreLogger.i(
        OrderSyncTaskService.TAG,
        "订单命令已提交并回投 target=$targetSn command=${envelope.commandId} approval=$notifyNewApproval snapshot=${committedSnapshot != null}"
    )
}

internal fun OrderSyncTaskService.persistCommittedOrderAcknowledgement(
    database: CoreRoomDatabase,
    envelope: OrderMutationEnvelope,
    token: ShopDataScopeToken,
    targetSn: String,
) {
    // Throws when the shop scope has changed since the token was taken, so the ledger row of
    // another shop is never marked.
    ShopDataScope.requireUnchanged(token)
    SyncEventLedger.markPeerAcknowledged(database, token, envelope.commandId, token.shopId, targetSn)
}

/**
 * Forwards to the overload that takes the token first.
 */
internal suspend fun OrderSyncTaskService.scheduleCommittedOrderAcknowledgement(
    database: CoreRoomDatabase,
    frozen: OrderMutationEnvelope,
    token: ShopDataScopeToken,
    targetSn: String,
) = scheduleCommittedOrderAcknowledgement(token, database, frozen, targetSn)

/** Freezes a changed order into the outbox, so it is sent even if this process ends now. */
internal fun OrderSyncTaskService.freezeOrderSyncRequiredMarker(
    database: CoreRoomDatabase,
    marker: OrderSyncRequiredMarker,
    config: SyncLocalDeviceConfig,
    token: ShopDataScopeToken,
    ensureCurrent: () -> Unit,
) {
    // The request is checked before anything is read; requireNotNull below throws
    // IllegalArgumentException("MASTER_UNAVAILABLE"), which leaves the marker uncleared.
    ensureCurrent()
    // The frozen snapshot names its targets now (the master's order peers, or the master), so its
    // row completes once they acknowledge it.
    val manager = requireNotNull(boundManager()) { "MASTER_UNAVAILABLE" }
    val fence = requireNotNull(manager.currentRoleCoordinatorToken()) { "MASTER_UNAVAILABLE" }
    val targets = OrderSyncRoutePolicy.targets(
        localSn = config.sn,
        coordinatorSn = fence.leaderSn,
        persistedTargets = emptySet(),
        discoveredTargets = manager.getBusinessPeers()
            .filter { OrderSyncTargetPolicy.canReceiveFromMaster(it.profile.deviceType) }
            .map { it.profile.sn }
            .toSet(),
    )
    // Loaded on the calling thread, not moved to IO.
    val bundle = LocalTableOrderRepository(databaseProvider = { database }).loadOrderSyncBundle(marker.orderId)
    // Without a bundle or targets nothing is queued, yet the marker clear below still runs. The
    // envelope carries no leader fence; recovery applies one when it sends.
    if (bundle != null && targets.isNotEmpty()) {
        val envelope = OrderSyncCodec.buildEnvelope(
            bundle = bundle,
            sourceSn = config.sn,
            sourceDisplayName = config.displayName,
            sentAt = syncSentAt(),
            masterDataVersion = MasterDataVersionStore.localRevision(token.shopId),
        )
        // Checked again right before the ledger write, since the snapshot build may have taken
        // time.
        ensureCurrent()
        // Event id is the envelope's command id and aggregate id is the order id; the computed
        // targets are persisted with the row, and no backend delivery is required.
        SyncEventLedger.enqueueOutgoing(
            database = database,
            eventId = envelope.commandId,
            shopId = token.shopId,
            sourceSn = config.sn,
            eventType = ORDER_OUTBOX_EVENT,
            aggregateId = marker.orderId.toString(),
            payloadJson = OrderSyncCodec.encode(envelope),
            targetSns = targets,
            backendRequired = false,
            expectedShopToken = token,
            validateOrigin = ensureCurrent,
        )
    }
    // Runs whether or not a row was queued, under the same ensureCurrent check.
    OrderSyncRequiredMarkerStore.clearIfVersion(database, marker, token, ensureCurrent)
}

internal suspend fun OrderSyncTaskService.recoverOrderSyncRequiredMarkers(
    database: CoreRoomDatabase,
    context: DeviceControlRequestContext,
) {
    // Without local config nothing is recovered; the request context is passed to the overload in
    // both request positions.
    val config = localConfig ?: return
    recoverOrderSyncRequiredMarkers(context, database, context, null, config)
}

/** Sends the order snapshots and commands still held in the outbox to their pending targets. */
internal suspend fun OrderSyncTaskService.recoverOrderTaskOutbox(
    database: CoreRoomDatabase,
    request: DeviceControlRequestContext,
    verifyConfirmedSnapshot: Boolean = false,
) {
    request.requireCurrent()
    val token = request.token
    val config = localConfig ?: return
    val manager = request.manager
    // Without a coordinator fence no row is touched.
    val fence = manager.currentRoleCoordinatorToken() ?: return
    val pending = SyncEventLedger.pendingOutgoingByEventType(database, token, ORDER_OUTBOX_EVENT)
    for (event in pending) {
        request.requireCurrent()
        try {
            // Commands share this outbox with snapshots. The leader skips them, and a replica
            // re-signs each one with the current fence and resends it to the leader. The submit
            // result is not checked and the row is not marked here.
            if (OrderMutationCodec.isMutationPayload(event.payloadJson)) {
                if (fence.leaderSn == config.sn) continue
                val frozen = OrderMutationCodec.decode(event.payloadJson)
                sendOrderMutationPlanAndAwaitCommit(database, manager, fence.leaderSn, prepareOrderMutationPlan(frozen, fence), token, request::requireCurrent)
                continue
            }
            // Snapshots frozen without a fence get the current one applied before a new plan is
            // built.
            val frozen = OrderSyncCodec.decode(event.payloadJson)
            val envelope = OrderSyncOutboxPolicy.applyLeaderFence(frozen, fence, event.payloadJson)
            val plan = PreparedOrderSyncPlanOf(envelope, fence)
            // Stored targets are combined with every discovered business peer; here the peers are
            // not filtered by device type, unlike the live cycle.
            val targets = OrderSyncRoutePolicy.targets(
                localSn = config.sn,
                coordinatorSn = fence.leaderSn,
                persistedTargets = toSnSet(event.targetSnsJson),
                discoveredTargets = manager.getBusinessPeers().map { it.profile.sn }.toSet(),
            )
            // Targets are sent to one after another; each completed target is marked acknowledged
            // on its own, so a partial round keeps the rest pending.
            targets.forEach { targetSn ->
                val result = sendOrderPlanAndAwaitImportAck(database, manager, targetSn, plan, token, request::requireCurrent)
                if (result.completed) {
                    SyncEventLedger.markPeerAcknowledged(database, token, event.eventId, token.shopId, targetSn)
                }
            }
        } catch (e: Exception) {
            // Cancellation propagates; any other failure is logged per row, so one bad row does
            // not stop the rows after it.
            if (e is CancellationException) throw e
            CoreLogger.e(OrderSyncTaskService.TAG, "订单 outbox 补发失败 event=${event.eventId} verify=$verifyConfirmedSnapshot", e)
        }
    }
}

/** Wakes the marker recovery after order rows changed; bursts within [delayMillis] coalesce. */
internal fun OrderSyncTaskService.scheduleOrderRequiredMarkerWakeup(
    database: CoreRoomDatabase,
    delayMillis: Long = 500L,
) {
    // One wakeup job per database; while it is active, further calls return, which coalesces
    // bursts.
    val existing = orderRequiredMarkerWakeups[database]
    if (existing != null && existing.isActive) return
    val token = ShopDataScope.captureTokenOrNull() ?: return
    // When the control request cannot be captured, the failure is swallowed and no wakeup is
    // scheduled.
    val request = runCatching { captureDeviceControlRequest(token) }.getOrNull() ?: return
    orderRequiredMarkerWakeups[database] = scope.launch {
        orderRequiredMarkerWakeup(delayMillis, token, request, database)
    }
}

/**
 * Blank JSON gives an empty set and blank entries are dropped; malformed JSON throws from
 * fastjson.
 */
internal fun OrderSyncTaskService.toSnSet(json: String): Set<String> =
    if (json.isBlank()) emptySet() else JSON.parseArray(json, String::class.java).filter { it.isNotBlank() }.toSet()

/** Receiver form of [submitOrderMutationCommandValidate] used by the deferred validation parts. */
internal fun OrderSyncTaskService.submitOrderMutationCommandValidate(
    execution: CoroutineContext,
    validateExecution: () -> Unit,
    origin: () -> Unit,
    expectedShopToken: ShopDataScopeToken,
) = com.selvero.xyxpos.sync.order.submitOrderMutationCommandValidate(
    execution, validateExecution, origin, expectedShopToken,
)

internal fun submitOrderMutationCommandValidate(
    execution: CoroutineContext,
    validateExecution: () -> Unit,
    origin: () -> Unit,
    expectedShopToken: ShopDataScopeToken,
) {
    // Order of checks: coroutine cancellation first, then the execution check, the business
    // origin, and last the shop scope; the first failure throws.
    execution.ensureActive()
    validateExecution()
    origin()
    ShopDataScope.requireUnchanged(expectedShopToken)
}

/**
 * The same chain as the command validation, without the origin check.
 */
internal fun OrderSyncTaskService.recoverOrderMutationOutboxEventValidate(
    execution: CoroutineContext,
    validateExecution: () -> Unit,
    expectedShopToken: ShopDataScopeToken,
) {
    execution.ensureActive()
    validateExecution()
    ShopDataScope.requireUnchanged(expectedShopToken)
}

// ── Receiving data tasks ────────────────────────────────────────────────────

internal suspend fun OrderSyncTaskService.handleTaskComplete(
    manager: MasterSlaveSyncManager,
    token: ShopDataScopeToken,
    message: SyncMessage,
    complete: SyncDataTaskComplete,
) = handleTaskCompleteBlock(manager, token, message, complete)

/** A whole task arrived: apply it and answer the sender with its RESULT. */
internal suspend fun OrderSyncTaskService.handleTaskCompleteWithinTrace(
    manager: MasterSlaveSyncManager,
    expectedShopToken: ShopDataScopeToken,
    message: SyncMessage,
    complete: SyncDataTaskComplete,
) {
    // A task that cannot be assembled is answered with a retryable TASK_INCOMPLETE result
    // reporting 0 bytes, and nothing is applied.
    val received = try {
        dataTaskReceiver.onComplete(complete, message.fromSn)
    } catch (e: Exception) {
        sendTaskResultAck(manager, message, SyncDataTaskResult(complete.taskId, false, e.message.orEmpty(), 0, retryable = true, errorCode = "TASK_INCOMPLETE"))
        return
    }
    val result = try {
        // Inside the try, so a lost membership becomes a TASK_APPLY_FAILED result instead of no
        // answer.
        requireMembershipRuntime(manager, expectedShopToken)
        val database = CoreDatabaseManager.getDatabase()
        // The event id is derived from the task id, so task "abc" becomes "task-abc", and a resent
        // task hits the same inbox reservation.
        val eventId = "task-${received.meta.taskId}"
        val reservation = SyncEventLedger.reserveIncomingWithLease(
            database, expectedShopToken, eventId, expectedShopToken.shopId, message.fromSn, received.meta.contentType,
        )
        val lease = reservation.leaseReceivedAtMillis
        // A command is recognised either by task type or by its payload, matching the check in
        // applyRemoteMasterDataOrOrder.
        val isCommand = received.meta.contentType == OrderMutationCodec.TASK_TYPE_ORDER_MUTATION ||
            OrderMutationCodec.isMutationPayload(received.content)
        // Three cases: a duplicate command replays its receipt, a duplicate snapshot answers OK
        // with nothing applied, and a first arrival is applied.
        val applied = if (lease == null && isCommand) {
            // A re-sent command whose inbox lease is taken answers with the receipt stored when it committed.
            val stored = loadLocalOrderMutationReceipt(
                database, expectedShopToken, OrderMutationCodec.decode(received.content), "duplicate_remote_command",
            ) ?: return sendTaskResultAck(
                manager,
                message,
                SyncDataTaskResult(
                    received.meta.taskId, false, "ORDER_MUTATION_RECEIPT_UNAVAILABLE", received.progress.receivedBytes,
                    retryable = reservation.reservation != SyncInboxReservation.ALREADY_REJECTED,
                    errorCode = if (reservation.reservation == SyncInboxReservation.ALREADY_REJECTED) "ORDER_MUTATION_REJECTED" else "ORDER_MUTATION_IN_PROGRESS",
                ),
            )
            OrderSyncTaskService.AppliedTaskResult(mutationCommit = stored)
        } else if (lease == null) {
            OrderSyncTaskService.AppliedTaskResult()
        } else {
            // Marked processed only after the apply returns; a throw leaves the lease unmarked and
            // sends a failure RESULT.
            applyRemoteTaskWithPagePriority(
                database, expectedShopToken, received.content, received.meta.contentType, message, eventId, lease, null,
            ).also { SyncEventLedger.markIncomingProcessedWithLease(database, expectedShopToken, eventId, expectedShopToken.shopId, lease) }
        }
        val commit = applied.mutationCommit
        // Success results copy the commit fields; with no commit, commandId is empty, the ids are
        // null and pendingApproval is false.
        SyncDataTaskResult(
            taskId = received.meta.taskId,
            success = true,
            message = "OK",
            receivedBytes = received.progress.receivedBytes,
            commandId = commit?.commandId.orEmpty(),
            orderId = commit?.orderId,
            orderRevision = commit?.orderRevision,
            detailId = commit?.detailId,
            paymentId = commit?.paymentId,
            pendingApproval = commit?.pendingApproval == true,
            affectedOrderIds = commit?.affectedOrderIds.orEmpty(),
        )
    } catch (e: Exception) {
        // Cancellation propagates without sending any RESULT; other errors are logged and answered
        // as TASK_APPLY_FAILED.
        if (e is CancellationException) throw e
        CoreLogger.e(OrderSyncTaskService.TAG, "数据任务应用失败 task=${received.meta.taskId} source=${message.fromSn}", e)
        SyncDataTaskResult(received.meta.taskId, false, e.message.orEmpty(), received.progress.receivedBytes, errorCode = "TASK_APPLY_FAILED")
    }
    sendTaskResultAck(manager, message, result)
}

internal fun OrderSyncTaskService.sendTaskResultAck(
    manager: MasterSlaveSyncManager,
    message: SyncMessage,
    result: SyncDataTaskResult,
) {
    // An undelivered RESULT is only logged, never retried here; the sender's wait then ends in its
    // own timeout.
    val sent = manager.sendToPeer(message.fromSn, SyncPayload(SyncPayloadType.ACK, SyncDataTaskCodec.encodeResult(result)))
    if (!sent) CoreLogger.w(OrderSyncTaskService.TAG, "数据任务结果回执未送达 task=${result.taskId} target=${message.fromSn}")
}

/** A RESULT for a task this device sent: completes the waiting order send or master data transfer. */
internal fun OrderSyncTaskService.handleTaskResult(
    manager: MasterSlaveSyncManager,
    message: SyncMessage,
    token: ShopDataScopeToken,
    result: SyncDataTaskResult,
) {
    // Order waiters are tried first; a true return means the RESULT was consumed by a waiting
    // order send.
    if (orderTaskImportAcks.complete(result.taskId, message.fromSn, token.shopId, result)) return
    // Otherwise only a pending master data task counts; an unknown task id is ignored.
    val key = pendingMasterDataTaskTargets[result.taskId] ?: return
    // A RESULT from another sn, or one arriving through a manager that is no longer the bound one,
    // leaves the task pending.
    if (key.targetSn != message.fromSn || syncManager !== manager) return
    pendingMasterDataTaskTargets.remove(result.taskId)
    // The timeout job is cancelled as the task leaves the pending map, so it cannot fire for a
    // finished transfer.
    masterDataAckTimeoutJobs.remove(result.taskId)?.cancel()
    val transfer = finishMasterDataTransfer(key, result.taskId) ?: return
    if (result.success) {
        handleMasterDataAck(transfer, key.targetSn, result, this)
    } else {
        MasterDataFailureAckAction(transfer, key.targetSn, result, this).invoke()
    }
}

/** Applies a received task: an order command runs on the master, anything else is a snapshot. */
internal suspend fun OrderSyncTaskService.applyRemoteMasterDataOrOrder(
    database: CoreRoomDatabase,
    expectedShopToken: ShopDataScopeToken,
    content: String,
    taskType: String,
    sourceMessage: SyncMessage,
    syncInboxEventId: String,
    syncInboxLeaseReceivedAtMillis: Long?,
    decodedOrderEnvelope: OrderSyncEnvelope?,
): OrderSyncTaskService.AppliedTaskResult {
    // Throws IllegalArgumentException("MASTER_UNAVAILABLE") when no manager is bound, before any
    // content is decoded.
    val manager = requireNotNull(boundManager()) { "MASTER_UNAVAILABLE" }
    // Commands need a lease; requireNotNull throws when it is null. The receive path only calls
    // this with a reserved lease.
    if (taskType == OrderMutationCodec.TASK_TYPE_ORDER_MUTATION || OrderMutationCodec.isMutationPayload(content)) {
        val execution = kotlin.coroutines.coroutineContext
        return applyOrderMutationCommandBody(
            database = database,
            manager = manager,
            expectedShopToken = expectedShopToken,
            content = content,
            commandTrace = CoreFlowTrace.current() ?: CoreFlowTrace.start("remote_order_command", syncInboxEventId),
            sourceMessage = sourceMessage,
            execution = execution,
            validateExecution = { requireMembershipRuntime(manager, expectedShopToken) },
            syncInboxEventId = syncInboxEventId,
            syncInboxLeaseReceivedAtMillis = requireNotNull(syncInboxLeaseReceivedAtMillis),
        )
    }
    // Master data is decoded only for its task type; an order envelope is decoded only when none
    // was passed in and the content is not master data.
    val masterDataEnvelope = if (taskType == MASTER_DATA_TASK_TYPE) MasterDataSyncCodec.decode(content) else null
    val orderEnvelope = decodedOrderEnvelope ?: if (masterDataEnvelope == null) OrderSyncCodec.decode(content) else null
    return publishCommittedSnapshot(
        database, expectedShopToken, content, taskType, sourceMessage, syncInboxEventId,
        syncInboxLeaseReceivedAtMillis, masterDataEnvelope, orderEnvelope,
    )
}

/**
 * Compared against the task content type to pick master data decoding.
 */
internal const val MASTER_DATA_TASK_TYPE = "master_data_initial_sync"

/** Commits a received snapshot (master data or one order) inside the version boundary. */
internal suspend fun OrderSyncTaskService.commitRemoteSnapshotWithinVersionBoundary(
    database: CoreRoomDatabase,
    expectedShopToken: ShopDataScopeToken,
    content: String,
    taskType: String,
    sourceMessage: SyncMessage,
    syncInboxEventId: String,
    syncInboxLeaseReceivedAtMillis: Long?,
    decodedMasterDataEnvelope: MasterDataSyncEnvelope?,
    decodedOrderEnvelope: OrderSyncEnvelope?,
): OrderSyncTaskService.AppliedTaskResult {
    val manager = requireNotNull(boundManager()) { "MASTER_UNAVAILABLE" }
    if (decodedMasterDataEnvelope != null) {
        // Master data skips the order store and publish steps entirely.
        return importMasterDataSnapshot(database, expectedShopToken, decodedMasterDataEnvelope, manager, sourceMessage)
    }
    val envelope = decodedOrderEnvelope ?: OrderSyncCodec.decode(content)
    CoreLogger.d(OrderSyncTaskService.TAG, "order snapshot commit type=$taskType lease=$syncInboxLeaseReceivedAtMillis")
    // The copy is stored first; a snapshot that stored nothing publishes nothing.
    if (!storeRemoteOrderSnapshot(database, expectedShopToken, envelope, manager, sourceMessage)) {
        return OrderSyncTaskService.AppliedTaskResult()
    }
    // The qualified name reaches the top-level function. The order id must be non-null here, or
    // requireNotNull throws.
    return com.selvero.xyxpos.sync.order.commitRemoteSnapshotWithinVersionBoundary(
        envelope,
        database,
        requireNotNull(envelope.order.id),
        expectedShopToken,
        manager,
        syncInboxEventId,
        content,
        envelope.order.deptId,
    )
}

/** The snapshot's source must still be the serving master of [masterToken]'s term. */
internal fun OrderSyncTaskService.commitRemoteSnapshotWithinVersionBoundaryValidatedMaster(
    manager: MasterSlaveSyncManager,
    masterToken: SyncLeaderFenceToken,
    sourceMessage: SyncMessage,
    envelope: Any,
    expectedShopToken: ShopDataScopeToken,
) {
    // Membership is checked first; then check throws IllegalStateException unless the fence is
    // still current and the message came from that fence's leader.
    requireMembershipRuntime(manager, expectedShopToken)
    check(manager.currentRoleCoordinatorToken() == masterToken && sourceMessage.fromSn == masterToken.leaderSn) {
        "快照来源已不是当前主机 source=${sourceMessage.fromSn} fence=$masterToken envelope=${envelope.javaClass.simpleName}"
    }
}


// ── Publications after a committed command ─────────────────────────────────

/** On the master: committed commands whose notices were not published yet are published again. */
internal fun OrderSyncTaskService.recoverCommittedMutationPublications(
    database: CoreRoomDatabase,
    manager: MasterSlaveSyncManager,
    token: ShopDataScopeToken,
    decision: SyncRoleDecision,
) {
    // Only a host publishes; a null isHost counts as not host.
    if (decision.localProfile.isHost != true) return
    val request = requireControlRequestContext(manager, token)
    val source = CommittedMutationPublicationSource(database, request, decision)
    // Keys are read inside the unchanged shop scope; GLOB with the prefix plus "*" matches every
    // key that starts with this shop's publication prefix.
    val keys = ShopDataScope.withUnchanged(token) {
        database.openHelper.readableDatabase.query(
            "SELECT `key` FROM core_key_value WHERE `key` GLOB ?",
            arrayOf(com.selvero.xyxpos.core.data.order.OrderMutationPublicationStore.prefix(token.shopId) + "*"),
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }
    }
    // Each key is recovered in its own coroutine, so the keys proceed concurrently and
    // independently.
    keys.forEach { key ->
        scope.launch {
            scheduleCommittedMutationPublicationKeyRecovery(
                source.validate,
                database,
                key,
                CommittedMutationPublicationKey(database, token, key),
                source,
                token,
            )
        }
    }
}

/** The notices a committed command owes its peers: remark, inventory and kitchen. */
internal suspend fun OrderSyncTaskService.publishCommittedOrderMutationNotices(
    source: CommittedMutationPublicationSource,
    envelope: OrderMutationEnvelope,
    receipt: OrderMutationCommitResult,
    kitchenBaseline: String?,
    kitchenCaptureFailed: Boolean,
) {
    val database = source.database
    val token = source.token
    // Any request type whose enum name contains "REMARK" sends a remark notice.
    if (envelope.request.type.name.contains("REMARK")) {
        dispatchRemarkChangedNotice(receipt, LocalTableOrderRepository(databaseProvider = { database }), envelope, token, source, database)
    }
    // Inventory and kitchen notices go out for every command; a null kitchen baseline is passed on
    // as blank.
    dispatchInventoryChangeForMutation(envelope, database, token)
    persistKdsEventForMutation(envelope, receipt, token, source, kitchenBaseline.orEmpty(), kitchenCaptureFailed)
}

/** Tells the kitchen devices about a committed order change. */
internal suspend fun OrderSyncTaskService.persistAndDispatchOrderMutationKdsEvent(
    envelope: OrderMutationEnvelope,
    shopToken: ShopDataScopeToken,
    publicationSource: CommittedMutationPublicationSource,
    kitchenAuthorityBaselineJson: String,
    committedOrderDetailId: Long?,
    kitchenAuthorityCaptureFailed: Boolean,
) {
    // Validated before switching to IO; a stale source throws and produces no kitchen event.
    publicationSource.validate()
    // The producer diffs the frozen kitchen baseline against the committed order and persists each
    // notice through KdsOrderNoticeProducer.persist as a KDS_ORDER_EVENT named by its event id.
    withContext(Dispatchers.IO) {
        com.selvero.xyxpos.core.kds.KdsOrderNoticeProducer.publishCommand(
            db = publicationSource.database,
            commandId = envelope.commandId,
            orderId = envelope.request.orderId,
            type = envelope.request.type,
            token = shopToken,
            urgeItemId = envelope.request.urgeItemId,
            frozenBaseline = kitchenAuthorityBaselineJson.ifBlank { null },
            committedDetailId = committedOrderDetailId,
            captureFailed = kitchenAuthorityCaptureFailed,
        )
    }
}

/**
 * The order id must match the envelope's id, or require throws IllegalArgumentException; the
 * envelope is encoded once, when it is frozen.
 */
internal fun buildFrozenOrderSyncIntentFreeze(
    orderId: Long,
    intentEnvelope: OrderSyncEnvelope,
    persistToOutbox: Boolean,
): OrderSyncTaskService.FrozenOrderSyncIntent {
    require(intentEnvelope.order.id == orderId) { "冻结订单意图与订单不一致 orderId=$orderId" }
    return OrderSyncTaskService.FrozenOrderSyncIntent(orderId, intentEnvelope, OrderSyncCodec.encode(intentEnvelope), persistToOutbox)
}

/**
 * The order-mutation port of [com.selvero.xyxpos.core.data.order.OrderMutationCommandCoordinator]
 * (installed by initializeTaskOrderMutationCommandAuthority): binds the submission to the running
 * manager and to the business execution origin captured now, then submits through the outbox.
 */
internal suspend fun OrderSyncTaskService.submitOrderMutationCommand(
    database: CoreRoomDatabase,
    request: com.selvero.xyxpos.core.data.order.OrderMutationRequest,
    expectedShopToken: ShopDataScopeToken,
    validateExecution: () -> Unit,
): OrderMutationSubmitResult {
    // Validated before any capture; the origin is bound to the role published at this moment.
    validateExecution()
    val controlRequest = captureDeviceControlRequest(expectedShopToken)
    val origin = captureBusinessExecutionOrigin(controlRequest, controlRequest.readPublishedRole())
    // The caller's coroutine context becomes the execution checked by the later validations.
    return submitOrderMutationCommand(
        submittedRequest = request,
        expectedShopToken = expectedShopToken,
        manager = controlRequest.manager,
        database = database,
        execution = kotlin.coroutines.coroutineContext,
        validateExecution = validateExecution,
        origin = origin,
    )
}
