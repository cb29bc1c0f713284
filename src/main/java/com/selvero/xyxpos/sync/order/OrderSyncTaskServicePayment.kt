/*
 * Routes payment control, payment backend calls, risk holds and order approvals to the device that
 * holds order mutation authority. The master runs them against its own database and lease
 * registry, and a replica sends them as control requests to the leader. A PaymentSessionHolder
 * placed in the coroutine context carries the requesting device's sn from executePaymentBackend
 * into paymentControl. The file also handles incoming payment and audit results, and publishes
 * approval terminal states. It manages the audit request outbox row kept under the id
 * "approval_<detailId>", which one function retires and another checks before a second request is
 * queued.
 */
package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.order.OrderApprovalCommand
import com.selvero.xyxpos.core.data.order.OrderApprovalCommands
import com.selvero.xyxpos.core.data.order.OrderApprovalStatus
import com.selvero.xyxpos.core.data.order.OrderDetailAuditOutcome
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionAcquireResult
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionRequest
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHold
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldClearance
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncEventLedger
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageDispatchResult
import com.selvero.xyxpos.sync.message.buildAuditTerminalReply
import com.selvero.xyxpos.sync.message.toBusinessEndpoint
import com.selvero.xyxpos.sync.model.SyncRoleDecision
import com.selvero.xyxpos.sync.payment.OrderPaymentSessionMessageCodec
import com.selvero.xyxpos.sync.payment.resolvePaymentSessionAcquireFailure
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Payment sessions and risk holds live on the master: a replica asks through PAYMENT_CONTROL, the
// master answers from its lease registry. Order approvals publish their terminal state likewise.

private const val PAYMENT_LEASE_MILLIS = 120_000L

/** Runs a payment control operation on the master, locally when this device is the master. */
internal suspend fun OrderSyncTaskService.paymentControl(
    database: CoreRoomDatabase,
    payload: JSONObject,
    expectedShopToken: ShopDataScopeToken?,
): JSONObject {
    // When the caller passes no token, the scope current at entry is captured, and every later
    // step is checked against that one token.
    val token = expectedShopToken ?: ShopDataScope.captureToken()
    return when (resolveOrderMutationAuthority(token)) {
        OrderMutationAuthorityMode.LOCAL_AUTHORITY -> {
            val validate = localCommandValidator(token)
            // The source sn comes from a PaymentSessionHolder when executePaymentBackend installed
            // one, so work done for a replica is attributed to that replica; otherwise it is this
            // device's sn.
            executePaymentControl(validate, currentCoroutineContext()[PaymentSessionHolder]?.sn ?: currentLocalSn(), payload, database, token)
        }
        OrderMutationAuthorityMode.REMOTE_AUTHORITY -> {
            // requireNotNull throws IllegalArgumentException with the message MASTER_UNAVAILABLE
            // when no manager is bound.
            val manager = requireNotNull(boundManager()) { "MASTER_UNAVAILABLE" }
            val context = requireControlRequestContext(manager, token)
            // The target is the leader sn from the master fence read at call time, not one cached
            // earlier.
            requestDeviceControl(context.readMasterFence().leaderSn, "PAYMENT_CONTROL", payload, context)
        }
        // An UNAVAILABLE authority fails at once; nothing is queued for later.
        OrderMutationAuthorityMode.UNAVAILABLE -> throw IllegalStateException("MASTER_UNAVAILABLE")
    }
}

/** PAYMENT_CONTROL received on the master from [source]. */
internal suspend fun OrderSyncTaskService.executePaymentControl(
    source: String,
    payload: JSONObject,
    token: ShopDataScopeToken,
    database: CoreRoomDatabase,
): JSONObject = executePaymentControl(localCommandValidator(token), source, payload, database, token)

/** PAYMENT_BACKEND received on the master from [sender]: the backend call runs here. */
internal suspend fun OrderSyncTaskService.executePaymentBackend(
    database: CoreRoomDatabase,
    sender: String,
    payload: JSONObject,
    token: ShopDataScopeToken,
): JSONObject = withContext(PaymentSessionHolder(sender)) {
    // The block runs under PaymentSessionHolder(sender), so any paymentControl call inside it
    // takes sender as its source (see the LOCAL_AUTHORITY branch above).
    ExecutePaymentBackendBlock(localCommandValidator(token), payload, sender, database, token)
}

/** The master grants [holderSn] the payment lease of [orderId] when it is free. */
internal fun OrderSyncTaskService.claimLocalOrderPaymentSession(
    orderId: Long,
    sessionId: String,
    holderSn: String,
    request: OrderPaymentSessionRequest,
    token: ShopDataScopeToken,
    database: CoreRoomDatabase,
): OrderPaymentSessionAcquireResult {
    // Each grant is a 120-second lease (PAYMENT_LEASE_MILLIS = 120_000 ms) for holderSn on this
    // order, scoped to the token's shop.
    val decision = paymentSessionLeaseRegistry.claim(
        database, token, token.shopId, orderId, sessionId, holderSn, request, PAYMENT_LEASE_MILLIS,
    )
    // The state may carry no lease; both the holder and the expiry in the result are then null.
    val lease = decision.state.lease
    return if (decision.granted) {
        OrderPaymentSessionAcquireResult(true, lease?.holderSn, lease?.expiresAtMillis, null)
    } else {
        // On refusal the current holder and expiry are still returned, and the failure reason is
        // derived from the registry state and the current wall-clock time.
        OrderPaymentSessionAcquireResult(
            false,
            lease?.holderSn,
            lease?.expiresAtMillis,
            resolvePaymentSessionAcquireFailure(decision.state, System.currentTimeMillis()),
        )
    }
}

/**
 * The body names the package-level function by its full name, so the call goes there and not back
 * into this extension.
 */
internal suspend fun OrderSyncTaskService.persistPaymentRiskHoldOnMaster(
    hold: PaymentCreationRiskHold,
    token: ShopDataScopeToken,
    localSn: String,
    database: CoreRoomDatabase,
): Boolean = com.selvero.xyxpos.sync.order.persistPaymentRiskHoldOnMaster(hold, token, localSn, database)

/**
 * The package-level function takes clearance last, so the arguments are reordered here.
 */
internal fun OrderSyncTaskService.clearPaymentRiskHoldOnMaster(
    orderId: Long,
    clearance: PaymentCreationRiskHoldClearance,
    token: ShopDataScopeToken,
    localSn: String,
    database: CoreRoomDatabase,
): Boolean = com.selvero.xyxpos.sync.order.clearPaymentRiskHoldOnMaster(orderId, token, localSn, database, clearance)

/** The risk-hold port of the payment bridge: a HOLD on the master for this device's session. */
internal suspend fun OrderSyncTaskService.upsertOrderPaymentRiskHold(
    hold: PaymentCreationRiskHold,
    expectedShopToken: ShopDataScopeToken,
): Boolean {
    // The HOLD payload carries the order id and the encoded hold; paymentControl delivers it
    // locally or to the master.
    val payload = JSONObject()
        .put("operation", "HOLD")
        .put("orderId", hold.orderId)
        .put("hold", OrderPaymentSessionMessageCodec.encodeCoreRiskHold(hold))
    // The reply must contain a boolean "accepted"; getBoolean throws a JSONException when it is
    // missing.
    return paymentControl(CoreDatabaseManager.getDatabase(), payload, expectedShopToken).getBoolean("accepted")
}

internal suspend fun OrderSyncTaskService.clearOrderPaymentRiskHold(
    orderId: Long,
    clearance: PaymentCreationRiskHoldClearance,
    expectedShopToken: ShopDataScopeToken,
): Boolean {
    // The optional fields are written as JSONObject.NULL, so their keys stay present in the
    // payload even when they have no value.
    val payload = JSONObject()
        .put("operation", "CLEAR")
        .put("orderId", orderId)
        .put("clientRequestId", clearance.clientRequestId)
        .put("reason", clearance.reason.name)
        .put("remotePaymentId", clearance.remotePaymentId ?: JSONObject.NULL)
        .put("evidenceReference", clearance.evidenceReference ?: JSONObject.NULL)
    return paymentControl(CoreDatabaseManager.getDatabase(), payload, expectedShopToken).getBoolean("accepted")
}

/** True when the order's payment named by [clearance] is committed in this database. */
internal fun OrderSyncTaskService.hasLocalPaymentTerminalFact(
    database: CoreRoomDatabase,
    orderId: Long,
    clearance: PaymentCreationRiskHoldClearance,
    expectedShopToken: ShopDataScopeToken,
): Boolean {
    // The shop scope is checked before any read. Without a remotePaymentId there is nothing to
    // match, so the answer is false.
    ShopDataScope.requireUnchanged(expectedShopToken)
    val paymentId = clearance.remotePaymentId ?: return false
    // The fact counts as present only when a payment row of this order in this shop has exactly
    // the named id.
    return database.orderPaymentDao().getByOrderId(orderId, expectedShopToken.shopId).any { it.id == paymentId }
}

/** Queued payment session releases are retried in the background. */
internal fun OrderSyncTaskService.schedulePaymentSessionReleases(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    manager: MasterSlaveSyncManager,
) {
    // The request context is built before launch, so a stale context throws to the caller and no
    // recovery job starts.
    val request = requireControlRequestContext(manager, token)
    scope.launch {
        // The launched recovery uses the background-publication form of the context.
        recoverPaymentSessionReleases(database, token, currentLocalSn(), request.forBackgroundPublication())
    }
}

/** A payment result may only be applied while its source is still the serving master. */
internal fun OrderSyncTaskService.validateOrderPaymentResultSource(
    execution: CoroutineContext,
    manager: MasterSlaveSyncManager,
    expectedShopToken: ShopDataScopeToken,
) {
    // The checks run in order: a cancelled execution stops first, then shop membership is
    // required, then a coordinator token must exist, or check throws IllegalStateException with
    // MASTER_UNAVAILABLE.
    execution.ensureActive()
    requireMembershipRuntime(manager, expectedShopToken)
    check(manager.currentRoleCoordinatorToken() != null) { "MASTER_UNAVAILABLE" }
}

/**
 * This runs the same three checks under a shorter name.
 */
internal fun OrderSyncTaskService.validateSource(
    execution: CoroutineContext,
    manager: MasterSlaveSyncManager,
    expectedShopToken: ShopDataScopeToken,
) = validateOrderPaymentResultSource(execution, manager, expectedShopToken)

/** ORDER_PAYMENT_RESULT: a payment finished on the backend for an order of this shop. */
internal suspend fun OrderSyncTaskService.handleOrderPaymentResult(message: BusinessMessage) {
    // The manager and token must have been attached when the message was received; a missing one
    // throws. The database falls back to the default one.
    val manager = requireNotNull(message.receivedSyncManager)
    val token = requireNotNull(message.receivedShopScopeToken)
    val database = message.receivedDatabase ?: CoreDatabaseManager.getDatabase()
    handleOrderPaymentResultBlock(message, currentCoroutineContext(), manager, token, database)
}

// ── Approvals ──────────────────────────────────────────────────────────────

internal suspend fun OrderSyncTaskService.executeApprovalCommand(
    database: CoreRoomDatabase,
    command: OrderApprovalCommand,
    token: ShopDataScopeToken,
    source: BackendOrderRecoverySource,
) = OrderApprovalCommands.execute(database, command, token, source)

/** The approval port: the master runs the command itself, other devices send it to the master. */
internal suspend fun OrderSyncTaskService.submitApprovalCommand(
    database: CoreRoomDatabase,
    command: OrderApprovalCommand,
    token: ShopDataScopeToken,
    source: BackendOrderRecoverySource?,
) = when (resolveOrderMutationAuthority(token)) {
    // Locally, a missing recovery source is captured for the token at this point.
    OrderMutationAuthorityMode.LOCAL_AUTHORITY ->
        executeApprovalCommand(database, command, token, source ?: captureBackendOrderRecoverySource(token))
    OrderMutationAuthorityMode.REMOTE_AUTHORITY -> {
        // Both missing cases throw IllegalArgumentException here, while the else branch below
        // throws IllegalStateException.
        val manager = syncManager ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
        val fence = manager.currentRoleCoordinatorToken() ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
        // The leader sn comes from the current coordinator token, and the command travels in its
        // encoded form.
        val response = requestDeviceControl(fence.leaderSn, "APPROVE_ORDER", command.encode(), requireControlRequestContext(manager, token))
        // The reply status is mapped by enum name; an unknown name makes valueOf throw
        // IllegalArgumentException.
        OrderDetailAuditOutcome(OrderApprovalStatus.valueOf(response.getString("status")), response.getBoolean("alreadyFinal"))
    }
    else -> throw IllegalStateException("MASTER_UNAVAILABLE")
}

/** The approval detail in its terminal state, as the peers store it. */
internal fun OrderSyncTaskService.encodeApprovalTerminalSnapshot(
    database: CoreRoomDatabase,
    detailId: Long,
    expectedShopToken: ShopDataScopeToken,
    terminalStatus: OrderApprovalStatus,
): String {
    // The scope is checked before the shop-filtered lookup; a missing detail throws
    // IllegalArgumentException.
    ShopDataScope.requireUnchanged(expectedShopToken)
    val detail = requireNotNull(database.orderInfoDetailDao().getByIdForPublication(detailId, expectedShopToken.shopId)) {
        "审核批次不存在 detailId=$detailId"
    }
    // The stored approveStatus must equal terminalStatus. For example, a stored pending status
    // against an APPROVED terminal fails, so no snapshot of an undecided detail is encoded.
    require(OrderApprovalStatus.fromValue(detail.approveStatus) == terminalStatus) {
        "审核批次状态与终态不一致 detailId=$detailId status=${detail.approveStatus} terminal=$terminalStatus"
    }
    // fastjson serialises the whole stored detail.
    return JSON.toJSONString(detail)
}

/** Publishes an approval's terminal state to every peer. */
internal suspend fun OrderSyncTaskService.enqueueApprovalStatusChanged(
    database: CoreRoomDatabase,
    detailId: Long,
    approved: Boolean,
    approvalStatus: OrderApprovalStatus,
    approvedBy: String?,
    reason: String?,
    remoteId: Long,
    scanSource: Boolean,
    dataScope: ShopDataScopeToken,
): BusinessMessageDispatchResult = EnqueueApprovalStatusChanged(
    expectedShopToken = dataScope,
    detailId = detailId,
    orderId = remoteId,
    terminalStatus = approvalStatus,
    database = database,
    auditorName = approvedBy.orEmpty(),
    backendApproval = scanSource,
    approved = approved,
    reason = reason,
).enqueue()

/**
 * For detailId 42 the id is "approval_42". Both functions below look up the outbox row by this id.
 */
private fun auditRequestMessageId(detailId: Long) = "approval_$detailId"

/** The audit request relay of a decided detail is no longer sent. */
internal fun OrderSyncTaskService.retireStaleOrderAuditRequestRelay(
    database: CoreRoomDatabase,
    expectedShopToken: ShopDataScopeToken,
    targetShopId: Long,
    detailId: Long,
    orderId: Long?,
) {
    // No row means nothing to retire. A row under this id with another event type is left alone.
    val outbox = SyncEventLedger.outgoing(database, expectedShopToken, auditRequestMessageId(detailId), targetShopId) ?: return
    if (outbox.eventType != "ORDER_AUDIT_REQUEST") return
    // Only the row's own event id, type and aggregate are marked superseded for the target shop.
    SyncEventLedger.retireOutgoingSuperseded(
        database, expectedShopToken, outbox.eventId, targetShopId, outbox.eventType, outbox.aggregateId,
    )
    CoreLogger.i(OrderSyncTaskService.TAG, "审核请求中继已退场 detailId=$detailId orderId=$orderId")
}

/** True when the detail's audit request still waits in the outbox, so no second one is queued. */
internal fun OrderSyncTaskService.retainExistingAuditRequestOutbox(
    source: CommittedMutationPublicationSource,
    detailId: Long,
    orderId: Long?,
): Boolean {
    // The source is validated before its database and token are used.
    source.validate()
    val outbox = SyncEventLedger.outgoing(source.database, source.token, auditRequestMessageId(detailId), source.token.shopId)
        ?: return false
    // With orderId null, a matching event type is enough. With an orderId, the stored aggregateId
    // must also be non-blank, or a new request is queued.
    return outbox.eventType == "ORDER_AUDIT_REQUEST" && (orderId == null || outbox.aggregateId.isNotBlank())
}

/**
 * This adapts the argument order to the recovery overload, which takes the decision first.
 */
internal suspend fun OrderSyncTaskService.recoverAuditRequestOutboxGaps(
    database: CoreRoomDatabase,
    request: com.selvero.xyxpos.sync.core.DeviceControlRequestContext,
    decision: SyncRoleDecision,
) = recoverAuditRequestOutboxGaps(decision, database, request)

/** ORDER_AUDIT_RESULT on the requesting device: store the decided detail and tell the listeners. */
internal suspend fun OrderSyncTaskService.handleOrderAuditResult(message: BusinessMessage) {
    // The status change is stored first, so listeners notified next read the decided detail.
    handleOrderAuditStatusChanged(message)
    val token = requireNotNull(message.receivedShopScopeToken)
    val body = JSONObject(message.body)
    OrderSyncBridge.notifyApprovalResult(
        detailId = body.getLong("detailId"),
        approved = body.getBoolean("approved"),
        orderId = body.optLong("orderId").takeIf { it > 0L },
        expectedShopToken = token,
    )
}

/** A duplicate audit request of a decided detail is answered with its terminal state again. */
internal suspend fun OrderSyncTaskService.persistAuditTerminalReplyIfNeeded(
    message: BusinessMessage,
    token: ShopDataScopeToken,
): Boolean {
    val database = message.receivedDatabase ?: CoreDatabaseManager.getDatabase()
    val body = JSONObject(message.body)
    // An ORDER_AUDIT_REQUEST carries the detail id under "id"; the other message types carry it
    // under "detailId".
    val detailId = if (message.type == com.selvero.xyxpos.core.data.order.BusinessMessageType.ORDER_AUDIT_REQUEST) {
        body.getLong("id")
    } else {
        body.getLong("detailId")
    }
    // The function returns false when the detail is missing, the device type is unknown, or no
    // reply can be built; it returns true only after dispatch.
    val detail = database.orderInfoDetailDao().getByIdForPublication(detailId, token.shopId) ?: return false
    val endpoint = localConfig?.deviceType?.toBusinessEndpoint() ?: return false
    val reply = buildAuditTerminalReply(message, detail, currentLocalSn(), endpoint) ?: return false
    // The reply is dispatched with a peer refresh, on the same database the detail was read from.
    dispatchWithPeerRefresh(reply, token, database = database)
    return true
}
