/*
 * Keeps a per-shop persistent ledger of outgoing sync events (the outbox) and incoming ones (the
 * inbox) in a Room database. For each outgoing event it records which peer devices are targets,
 * which have acknowledged, which rejected it, and whether a backend acknowledgement is still owed.
 * Public mutators compare the shop id with a captured ShopDataScopeToken and check that the scope
 * is unchanged, then read and rewrite the row inside ShopScopedDatabaseTransaction. Most outbox
 * paths recompute the state in updateDeliveryState. Incoming events are guarded by a lease whose
 * token is the row's receivedAt. Outbox compaction and throttled inbox cleanup run on a background
 * supervisor scope, where failures are only logged.
 */
package com.selvero.xyxpos.core.data.sync

import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.log.diagnosticOrNull
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * A singleton object, so lastCleanupAt, ledgerMaintenance and inboxProcessRecovery are shared by
 * every database and shop that calls into it within the process.
 */
object SyncEventLedger {
    const val TAG = "SyncEventLedger"

    /**
     * This event type is excluded from automatic dequeue in pendingOutgoing and refused by
     * revalidateOutgoingBusinessMessage. When allowCompletedSnapshotTargets is set and no backend
     * is required, it is also one of the cases in which enqueueOutgoing may add recipients to an
     * already completed event.
     */
    const val ORDER_TASK_OUTBOX_EVENT_TYPE = "ORDER_SYNC_TASK_OUTBOX"
    /**
     * Seven days in milliseconds (604,800,000). cleanupInboxIfNeeded deletes inbox rows older than
     * now minus this value.
     */
    private const val INBOX_RETENTION_MILLIS = 7L * 24 * 60 * 60 * 1000
    /**
     * One hour in milliseconds (3,600,000). cleanupInboxIfNeeded does nothing until this much time
     * has passed since the last cleanup it claimed.
     */
    private const val CLEANUP_INTERVAL_MILLIS = 60L * 60 * 1000
    /**
     * Two minutes in milliseconds (120,000). reserveIncomingWithLease passes now minus this value
     * to reacquireInbox as leaseExpiredBefore, so a non-terminal inbox row can only be re-leased
     * once its receivedAt token is older than that cutoff.
     */
    private const val INBOX_LEASE_MILLIS = 2L * 60 * 1000
    /**
     * Time of the last claimed inbox cleanup. It starts at zero, so the first call with a real
     * wall-clock time passes the interval check. Updates go through compareAndSet so that
     * concurrent callers cannot both claim the same window.
     */
    private val lastCleanupAt = AtomicLong(0L)
    /**
     * Background runner for compaction and inbox history cleanup. SupervisorJob keeps one failed
     * task from cancelling the others, and the tasks run on Dispatchers.IO. The
     * CoreCoroutineFailures handler receives failures that the per-task failed callbacks do not
     * handle.
     */
    private val ledgerMaintenance = IndependentRecoveryTasks(
        CoroutineScope(SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("SyncEventLedgerMaintenance")),
    )
    /**
     * Used by reserveIncomingWithLease through recoverOnce to run the previous-process inbox
     * recovery for a database and token.
     */
    private val inboxProcessRecovery = SyncInboxProcessRecovery()

    /**
     * Records an outgoing event, or reconciles a repeated enqueue of the same eventId. Scope and
     * origin checks run before any write. Identity conflicts and corrupt delivery state are
     * detected inside the transaction, but the exception for them is thrown only after the
     * transaction returns. The default token is captured at call time, so a caller that omits it
     * binds the event to whatever shop scope is current.
     */
    fun enqueueOutgoing(
        database: CoreRoomDatabase,
        eventId: String,
        shopId: Long,
        sourceSn: String,
        eventType: String,
        aggregateId: String,
        payloadJson: String,
        targetSns: Collection<String>,
        backendRequired: Boolean,
        expectedShopToken: ShopDataScopeToken = ShopDataScope.captureToken(),
        validateOrigin: () -> Unit = {},
        allowCompletedSnapshotTargets: Boolean = false,
    ) {
        // The shop id must match the token, and the token must still be the published binding,
        // before the caller's origin check and the scope check run. A mismatch fails with
        // IllegalArgumentException before anything is written.
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requirePublishedBinding(expectedShopToken)
        validateOrigin()
        requireValidScope(shopId)
        require(eventId.isNotBlank()) { "同步事件缺少 eventId" }
        // Targets are trimmed before validation. Each one must be non-blank, at most 256
        // characters long and free of ISO control characters. Duplicates are detected after
        // trimming, so ["A", " A"] fails the distinct check below.
        val normalizedTargets = targetSns.map(String::trim)
        require(
            normalizedTargets.all {
                it.isNotBlank() && it.length <= 256 && it.none(Char::isISOControl)
            },
        ) { "同步事件包含无效目标节点" }
        require(normalizedTargets.distinct().size == normalizedTargets.size) {
            "同步事件包含重复目标节点"
        }
        // One timestamp serves as createdAt and updatedAt for a new row, and as updatedAt for any
        // rewrite or quarantine of an existing row in this call.
        val now = System.currentTimeMillis()
        // These variables carry results out of the transaction lambda. The lambda returns
        // normally, and the identity or integrity exception is raised after run completes, so a
        // quarantine written inside the transaction is not rolled back by the throw.
        var identityCollision: SyncOutboxEntity? = null
        var identityMessage: String? = null
        var identityErrorCode: String = "OUTBOX_EVENT_ID_COLLISION"
        var integrityCause: Throwable? = null
        ShopScopedDatabaseTransaction.run(database, expectedShopToken, validateOrigin) {
            val dao = database.syncLedgerDao()
            val insertResult = CoreFlowTrace.sync(
                "ledger.outbox.insert",
                "eventId=$eventId type=$eventType aggregate=$aggregateId",
            ) {
                // The insert stores sorted, de-duplicated targets, no acknowledgements, state
                // PENDING and nextRetryAt 0, which makes the row eligible for dispatch at once.
                dao.insertOutboxIfAbsent(
                    SyncOutboxEntity(
                        eventId = eventId,
                        shopId = shopId,
                        sourceSn = sourceSn,
                        eventType = eventType,
                        aggregateId = aggregateId,
                        payloadJson = payloadJson,
                        targetSnsJson = toJsonArray(normalizedTargets),
                        acknowledgedSnsJson = "[]",
                        peerAcknowledged = false,
                        backendRequired = backendRequired,
                        backendAcknowledged = false,
                        state = "PENDING",
                        retryCount = 0,
                        nextRetryAt = 0L,
                        lastError = null,
                        createdAt = now,
                        updatedAt = now,
                    ),
                )
            }
            // The code treats -1 as meaning a row with this eventId already exists. The rest of
            // this block decides whether the new call is a harmless repeat, a conflict, or a
            // request to widen the recipients.
            if (insertResult == -1L) {
                // If the row cannot be read back, the transaction ends without any change.
                val existing = CoreFlowTrace.sync(
                    "ledger.outbox.read_existing",
                    "eventId=$eventId",
                ) { dao.getOutbox(eventId) } ?: return@run
                val sameSemanticEvent = CoreFlowTrace.sync(
                    "ledger.outbox.compare_identity",
                    "eventId=$eventId",
                ) {
                    SyncOutboxPayloadIdentityPolicy.isSameBusinessFact(
                        existingPayloadJson = existing.payloadJson,
                        candidatePayloadJson = payloadJson,
                    )
                }
                // A different sourceSn is accepted only when SyncOutboxPayloadIdentityPolicy
                // allows variance between the two payloads. Otherwise the same eventId from
                // another source counts as a collision.
                val sameRetryDestination = existing.sourceSn == sourceSn ||
                    SyncOutboxPayloadIdentityPolicy.allowsSourceSnVariance(
                        existingPayloadJson = existing.payloadJson,
                        candidatePayloadJson = payloadJson,
                    )
                // A mismatch in shop, source, type, aggregate, business payload or backendRequired
                // marks the eventId as bound to another fact. The row is left untouched, and
                // SyncOutboxIdentityConflictException is thrown after the transaction.
                if (
                    existing.shopId != shopId ||
                    !sameRetryDestination ||
                    existing.eventType != eventType ||
                    existing.aggregateId != aggregateId ||
                    !sameSemanticEvent ||
                    existing.backendRequired != backendRequired
                ) {
                    identityCollision = existing
                    identityMessage = "同步 Outbox eventId 已绑定其它业务事实 eventId=$eventId"
                    return@run
                }
                // validate parses the stored targets, acknowledgements and rejections. If it
                // throws, the row is quarantined inside this transaction, and
                // IllegalStateException is thrown after the transaction with the original error
                // logged as the cause.
                val existingState = try {
                    SyncOutboxDeliveryIntegrityPolicy.validate(existing)
                } catch (error: Throwable) {
                    identityCollision = existing
                    integrityCause = error
                    quarantineOutboxIntegrityFailure(
                        dao = dao,
                        event = existing,
                        errorCode = "OUTBOX_DELIVERY_STATE_CORRUPT",
                        throwable = error,
                        updatedAt = now,
                    )
                    // 投递状态损坏时在同一事务内隔离事件，并在事务外向调用方抛出。
                    identityErrorCode = "OUTBOX_DELIVERY_STATE_CORRUPT"
                    identityMessage = "同步 Outbox 投递状态损坏 eventId=$eventId"
                    return@run
                }
                // For audit requests the policy may return a widened payload. The payload is
                // rewritten only when it returns non-null.
                SyncOutboxPayloadIdentityPolicy.expandAuditRequestTargets(existing.payloadJson, payloadJson)?.let {
                    dao.updateOutboxPayload(eventId, shopId, it, now)
                }
                // The order id is parsed from the eventId suffix. For shopId 12 and eventId
                // "order_audit_request_12_345" it gives 345. The equality check below rebuilds the
                // id, so "order_audit_request_12_0345" parses to 345 but rebuilds as "..._345" and
                // is not treated as the initial request.
                val orderId = eventId
                    .removePrefix("order_audit_request_${shopId}_")
                    .toLongOrNull()
                // An initial audit request whose order still has approveStatus INIT may reopen an
                // event that is already COMPLETED. The order lookup happens only after the cheaper
                // checks pass, because && short-circuits.
                val isInitialAuditRequest = eventType == "ORDER_AUDIT_REQUEST" &&
                    eventId == "order_audit_request_${shopId}_$orderId" &&
                    orderId != null &&
                    database.orderInfoDetailDao()
                        .getById(orderId, shopId)
                        ?.approveStatus == "INIT"
                // Handover and table-clear settings events, and order task snapshots sent with
                // allowCompletedSnapshotTargets and without a backend requirement, are the only
                // types that may add a recipient to a completed event.
                val hasNewSnapshotRecipient =
                    eventType in setOf("HANDOVER_CHANGED", "TABLE_CLEAR_SETTINGS_CHANGED") ||
                        (
                            allowCompletedSnapshotTargets &&
                                eventType == ORDER_TASK_OUTBOX_EVENT_TYPE &&
                                !backendRequired
                            )
                // Such an event needs reopening only if at least one candidate target is not
                // already a stored target. Repeating the same targets for a completed snapshot
                // therefore changes nothing.
                val expectsAdditionalRecipient = hasNewSnapshotRecipient &&
                    normalizedTargets.any { it !in existingState.targetSns }
                // A completed event with no reason to reopen is left exactly as stored.
                if (
                    existing.state == "COMPLETED" &&
                    !isInitialAuditRequest &&
                    !expectsAdditionalRecipient
                ) {
                    return@run
                }
                // An empty target list, an event under review, or an event with recorded
                // rejections is never widened here. Review state has to be cleared by other paths
                // first.
                if (
                    normalizedTargets.isEmpty() ||
                    existing.state == "NEEDS_REVIEW" ||
                    existingState.terminalRejections.isNotEmpty()
                ) {
                    return@run
                }
                val currentTargets = existingState.targetSns
                // Targets are merged as a set union, and the targets JSON is rewritten even when
                // nothing changes. State is recomputed only when the set grows. For example,
                // stored {A} acknowledged and COMPLETED, plus candidate {A,B}, becomes targets
                // {A,B}, pending {B}, state PENDING (or BACKEND_REPORTED if the backend already
                // acknowledged), and nextRetryAt 0.
                val refreshedTargets = currentTargets + normalizedTargets
                dao.updateOutboxTargets(eventId, shopId, toJsonArray(refreshedTargets), now)
                if (refreshedTargets != currentTargets) {
                    updateDeliveryState(
                        dao = dao,
                        event = existing.copy(targetSnsJson = toJsonArray(refreshedTargets)),
                        acknowledgedSns = existingState.acknowledgedSns,
                        rejections = existingState.terminalRejections,
                        updatedAt = now,
                    )
                }
            }
        }
        // Diagnostics log the stored row next to every candidate field. The recorded error code
        // chooses the exception: an identity conflict throws SyncOutboxIdentityConflictException,
        // and corrupt delivery state throws IllegalStateException.
        identityMessage?.let {
            diagnosticOrNull("outbox_identity_collision") {
                CoreLogger.e(
                    TAG,
                    "$it existing=$identityCollision candidateShop=$shopId candidateSource=$sourceSn candidateType=$eventType candidateAggregate=$aggregateId backendRequired=$backendRequired targetSns=$normalizedTargets payload=$payloadJson",
                    integrityCause,
                )
            }
            if (identityErrorCode == "OUTBOX_EVENT_ID_COLLISION") {
                throw SyncOutboxIdentityConflictException(it)
            }
            throw IllegalStateException(it)
        }
        // Compaction is requested only for conflatable types and only when no exception was thrown
        // above.
        if (eventType in SyncOutboxConflationPolicy.types) {
            requestOutgoingCompaction(database, expectedShopToken)
        }
    }

    /**
     * Queues a background compaction for this database and token. The task revalidates the binding
     * when it runs, and its failure is logged without reaching the caller.
     */
    private fun requestOutgoingCompaction(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
    ) {
        ledgerMaintenance.launch(
            name = "outbox-compaction" to database,
            identity = token,
            validate = { ShopDataScope.requirePublishedBinding(token) },
            failed = { _, error ->
                // 合并失败只记录日志，不影响调用方。
                CoreLogger.e(TAG, "Outbox合并本轮失败，等待下次有效唤醒 token=$token", error)
            },
            action = { compactOutgoing(database, token) },
        )
    }

    /**
     * Runs SyncOutboxCompactor on the IO dispatcher and returns its Int result. Unlike
     * requestOutgoingCompaction, callers here receive any exception directly.
     */
    suspend fun compactOutgoing(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        validateExecution: () -> Unit = {},
    ): Int = withContext(Dispatchers.IO) {
        SyncOutboxCompactor.run(database, token, validateExecution)
    }

    /**
     * Hands the unacknowledged targets of an older event to a newer event whose projection covers
     * it. The older event's peer side is then closed. Any failed precondition returns false
     * without writing. Exceptions from validate propagate, because this method does not catch
     * them.
     */
    internal fun supersedePeerDelivery(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        older: SyncOutboxEntity,
        newer: SyncOutboxEntity,
        validateExecution: () -> Unit,
    ): Boolean {
        // Both events must belong to the token's shop and must be distinct events, or
        // IllegalArgumentException is thrown.
        require(older.shopId == token.shopId && newer.shopId == token.shopId)
        require(older.eventId != newer.eventId)
        // Projections are built with each event's commit order. A null projection for either event
        // means the pair cannot be compared, so nothing is moved.
        val oldProjection = SyncOutboxProjectionCache.describe(
            database = database,
            event = older,
            ordinal = SyncOutboxCompactor.commitOrder(database, older.eventId),
        ) ?: return false
        val newerProjection = SyncOutboxProjectionCache.describe(
            database = database,
            event = newer,
            ordinal = SyncOutboxCompactor.commitOrder(database, newer.eventId),
        ) ?: return false
        // The newer event must cover the older one under SyncOutboxConflationPolicy. Otherwise the
        // older delivery is kept.
        if (!SyncOutboxConflationPolicy.covers(newerProjection, oldProjection)) return false

        val oldState = SyncOutboxDeliveryIntegrityPolicy.validate(older)
        val newState = SyncOutboxDeliveryIntegrityPolicy.validate(newer)
        // Events under review or with terminal rejections are never merged, so their review
        // information stays on its own row.
        if (
            older.state == "NEEDS_REVIEW" ||
            newer.state == "NEEDS_REVIEW" ||
            oldState.terminalRejections.isNotEmpty() ||
            newState.terminalRejections.isNotEmpty()
        ) return false

        // Only targets that have not yet acknowledged move. For example, older targets {A,B,C}
        // with acknowledgements {A} move {B,C}.
        val movedTargets = oldState.targetSns - oldState.acknowledgedSns
        val moved = ShopScopedDatabaseTransaction.run(database, token, validateExecution) {
            val dao = database.syncLedgerDao()
            // Both rows are re-read inside the transaction and compared with the snapshots the
            // projections were built from. Any concurrent change since then aborts the handover.
            if (dao.getOutbox(older.eventId) != older || dao.getOutbox(newer.eventId) != newer) {
                return@run false
            }
            // An older event whose peers have all acknowledged, or that is already COMPLETED, has
            // nothing left to hand over.
            if (older.peerAcknowledged || older.state == "COMPLETED") return@run false
            val now = System.currentTimeMillis()
            // The newer event gains the moved targets and keeps its own acknowledgements. Its
            // state is recomputed with no rejections, so the added targets normally return it to
            // pending delivery.
            val refreshedTargets = newState.targetSns + movedTargets
            dao.updateOutboxTargets(newer.eventId, token.shopId, toJsonArray(refreshedTargets), now)
            updateDeliveryState(
                dao = dao,
                event = newer.copy(targetSnsJson = toJsonArray(refreshedTargets)),
                acknowledgedSns = newState.acknowledgedSns,
                rejections = emptyList(),
                updatedAt = now,
            )
            // The older event is emptied and marked peer-acknowledged. It stays REPLICATED while a
            // backend acknowledgement is still owed, and becomes COMPLETED otherwise. lastError
            // keeps a JSON record of the replacement id, the previous targets, the previous
            // acknowledgements and the previous error.
            dao.updateOutboxTargets(older.eventId, token.shopId, "[]", now)
            dao.updateOutboxDeliveryState(
                eventId = older.eventId,
                shopId = token.shopId,
                acknowledgedSnsJson = "[]",
                peerAcknowledged = true,
                state = if (older.backendRequired && !older.backendAcknowledged) {
                    SyncOutboxState.REPLICATED.name
                } else {
                    SyncOutboxState.COMPLETED.name
                },
                nextRetryAt = 0L,
                lastError = JSONObject()
                    .put("supersededByEventId", newer.eventId)
                    .put("previousTargetSns", JSONArray(older.targetSnsJson))
                    .put("previousAcknowledgedSns", JSONArray(older.acknowledgedSnsJson))
                    .put("previousError", older.lastError ?: JSONObject.NULL)
                    .toString(),
                updatedAt = now,
            )
            true
        }
        // The handover is logged only when the transaction actually moved targets.
        if (moved) {
            CoreLogger.i(
                TAG,
                "Outbox设备责任已移交 targets=$movedTargets old=$older replacement=$newer",
            )
        }
        return moved
    }

    /**
     * Marks one peer as having received a snapshot of a captured outbox event, using a
     * hand-managed transaction. The scope and origin are validated again before the database is
     * opened, before the transaction begins, after it begins, and inside
     * ShopDataScope.withUnchanged. The ended flag makes sure endTransaction runs exactly once, on
     * either path.
     */
    fun completeSnapshotPeerDelivery(
        database: CoreRoomDatabase,
        captured: SyncOutboxEntity,
        peerSn: String,
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit,
    ) {
        require(captured.shopId == token.shopId)
        validateSnapshotPeerDelivery(token, validateOrigin)
        requireValidScope(captured.shopId)
        // 开启事务前先打开可写数据库。
        database.openHelper.writableDatabase
        validateSnapshotPeerDelivery(token, validateOrigin)
        database.beginTransaction()
        var ended = false
        try {
            validateSnapshotPeerDelivery(token, validateOrigin)
            // 提交前确认店铺数据域未变化。
            ShopDataScope.withUnchanged(token) {
                try {
                    validateOrigin()
                    val dao = database.syncLedgerDao()
                    // A missing row, a changed identity or payload, or a COMPLETED state returns
                    // early without setTransactionSuccessful. The inner finally still ends the
                    // transaction, and nothing is committed.
                    val current = dao.getOutbox(captured.eventId) ?: return@withUnchanged
                    if (
                        current.shopId != captured.shopId ||
                        current.payloadJson != captured.payloadJson ||
                        current.eventType != captured.eventType ||
                        current.sourceSn != captured.sourceSn ||
                        current.aggregateId != captured.aggregateId ||
                        current.state == "COMPLETED"
                    ) return@withUnchanged
                    val currentState = SyncOutboxDeliveryIntegrityPolicy.validate(current)
                    // Any earlier rejection from this peer is dropped, because its delivery has
                    // now succeeded. Rejections from other peers are kept.
                    val retainedRejections =
                        currentState.terminalRejections.filter { it.targetSn != peerSn }
                    // An event with no targets and no remaining rejections is closed on the peer
                    // side. Otherwise the peer is added as both target and acknowledger. For
                    // example, targets {A}, no acknowledgements, a rejection from B, and peerSn B
                    // give targets {A,B}, acknowledgements {B}, no rejections, and state PENDING,
                    // since A is still unacknowledged.
                    if (currentState.targetSns.isEmpty() && retainedRejections.isEmpty()) {
                        dao.updateOutboxAfterMemberRemoved(
                            eventId = current.eventId,
                            shopId = current.shopId,
                            targetSnsJson = "[]",
                            acknowledgedSnsJson = "[]",
                            peerAcknowledged = true,
                            state = if (current.backendRequired && !current.backendAcknowledged) {
                                SyncOutboxState.REPLICATED.name
                            } else {
                                SyncOutboxState.COMPLETED.name
                            },
                            updatedAt = System.currentTimeMillis(),
                        )
                    } else {
                        val refreshedTargets = currentState.targetSns + peerSn
                        dao.updateOutboxTargets(
                            current.eventId,
                            current.shopId,
                            toJsonArray(refreshedTargets),
                            System.currentTimeMillis(),
                        )
                        updateDeliveryState(
                            dao = dao,
                            event = current.copy(targetSnsJson = toJsonArray(refreshedTargets)),
                            acknowledgedSns = currentState.acknowledgedSns + peerSn,
                            rejections = retainedRejections,
                            updatedAt = System.currentTimeMillis(),
                        )
                    }
                    // Success is flagged inside the inner try, so only a full pass through the
                    // checks and writes commits.
                    database.setTransactionSuccessful()
                } finally {
                    // ended is set before endTransaction. If endTransaction throws, the outer
                    // finally does not try to end the transaction a second time.
                    ended = true
                    database.endTransaction()
                }
            }
        } finally {
            // 内层未结束事务时在这里结束。
            if (!ended) {
                database.endTransaction()
            }
        }
    }

    /**
     * Combines the scope check with the caller's origin check. completeSnapshotPeerDelivery calls
     * it at each stage around opening and starting the transaction.
     */
    private fun validateSnapshotPeerDelivery(
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit,
    ) {
        ShopDataScope.requireUnchanged(token)
        validateOrigin()
    }

    /**
     * Records one peer's acknowledgement and recomputes the delivery state. Events that are
     * missing or belong to another shop are ignored. Corrupt delivery JSON gets the row
     * quarantined instead of updated.
     */
    fun markPeerAcknowledged(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
        peerSn: String,
    ) {
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        requireValidScope(shopId)
        ShopScopedDatabaseTransaction.run(database, expectedShopToken, {}) {
            val dao = database.syncLedgerDao()
            val event = dao.getOutbox(eventId) ?: return@run
            if (event.shopId != shopId) return@run
            val state = try {
                SyncOutboxDeliveryIntegrityPolicy.validate(event)
            } catch (error: Throwable) {
                quarantineOutboxIntegrityFailure(
                    dao = dao,
                    event = event,
                    errorCode = "OUTBOX_DELIVERY_STATE_CORRUPT",
                    throwable = error,
                    updatedAt = System.currentTimeMillis(),
                )
                return@run
            }
            // An acknowledgement from a peer that is not a target, or that has a terminal
            // rejection recorded, is dropped. A later acknowledgement therefore cannot hide a
            // rejection.
            if (peerSn !in state.targetSns || state.terminalRejections.any { it.targetSn == peerSn }) return@run
            updateDeliveryState(
                dao = dao,
                event = event,
                acknowledgedSns = state.acknowledgedSns + peerSn,
                rejections = state.terminalRejections,
                updatedAt = System.currentTimeMillis(),
            )
        }
    }

    /**
     * Records a terminal rejection from one target peer, which moves the event to NEEDS_REVIEW
     * through updateDeliveryState. Peers that are not targets, or that have already acknowledged,
     * are ignored. A blank error code is stored as ORDER_IMPORT_REJECTED.
     */
    fun markOutgoingTargetRejected(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
        peerSn: String,
        errorCode: String,
        error: String,
    ) {
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        requireValidScope(shopId)
        require(peerSn.isNotBlank()) { "同步拒绝缺少目标节点" }
        ShopScopedDatabaseTransaction.run(database, expectedShopToken, {}) {
            val dao = database.syncLedgerDao()
            val event = dao.getOutbox(eventId) ?: return@run
            if (event.shopId != shopId) return@run
            val state = try {
                SyncOutboxDeliveryIntegrityPolicy.validate(event)
            } catch (throwable: Throwable) {
                quarantineOutboxIntegrityFailure(
                    dao = dao,
                    event = event,
                    errorCode = "OUTBOX_DELIVERY_STATE_CORRUPT",
                    throwable = throwable,
                    updatedAt = System.currentTimeMillis(),
                )
                return@run
            }
            if (peerSn !in state.targetSns || peerSn in state.acknowledgedSns) return@run
            val rejectedAt = System.currentTimeMillis()
            val rejection = SyncOutboxTargetRejection(
                targetSn = peerSn,
                errorCode = errorCode.ifBlank { "ORDER_IMPORT_REJECTED" },
                message = error,
                rejectedAtMillis = rejectedAt,
            )
            // Each peer keeps at most one rejection, the latest one. For example, an existing
            // rejection for B plus a new one for B leaves a single entry for B with the new code
            // and time.
            val refreshedRejections = state.terminalRejections.filterNot {
                it.targetSn == peerSn
            } + rejection
            updateDeliveryState(
                dao = dao,
                event = event,
                acknowledgedSns = state.acknowledgedSns,
                rejections = refreshedRejections,
                updatedAt = rejection.rejectedAtMillis,
            )
        }
    }

    /**
     * Quarantines the event without reading or validating it first. The rejection uses the
     * "__local_outbox__" target, which rejectedTargetSns widens to every unacknowledged target. A
     * blank error code becomes OUTBOX_INVALID. The rejection is encoded before the transaction
     * opens.
     */
    fun markOutgoingNeedsReview(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
        errorCode: String,
        error: String,
    ) {
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        requireValidScope(shopId)
        val now = System.currentTimeMillis()
        val encodedRejection = SyncOutboxTargetFailureCodec.encode(
            listOf(
                SyncOutboxTargetRejection(
                    targetSn = "__local_outbox__",
                    errorCode = errorCode.ifBlank { "OUTBOX_INVALID" },
                    message = error,
                    rejectedAtMillis = now,
                ),
            ),
        )
        ShopScopedDatabaseTransaction.run(database, expectedShopToken, {}) {
            database.syncLedgerDao().quarantineOutbox(
                eventId = eventId,
                shopId = shopId,
                nextRetryAt = Long.MAX_VALUE,
                lastError = encodedRejection,
                updatedAt = now,
            )
        }
    }

    /**
     * Pushes the next attempt five seconds ahead (now + 5,000 ms), but only when
     * SyncOutboxDeliveryIntegrityPolicy.canScheduleRetry allows it for the validated state.
     * Corrupt rows are quarantined instead.
     */
    fun scheduleOutgoingRetry(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
    ) {
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        requireValidScope(shopId)
        val now = System.currentTimeMillis()
        ShopScopedDatabaseTransaction.run(database, expectedShopToken, {}) {
            val dao = database.syncLedgerDao()
            val event = dao.getOutbox(eventId) ?: return@run
            if (event.shopId != shopId) return@run
            val state = try {
                SyncOutboxDeliveryIntegrityPolicy.validate(event)
            } catch (error: Throwable) {
                quarantineOutboxIntegrityFailure(dao, event, "OUTBOX_DELIVERY_STATE_CORRUPT", error, now)
                return@run
            }
            if (!SyncOutboxDeliveryIntegrityPolicy.canScheduleRetry(event, state)) return@run
            dao.scheduleOutboxRetry(eventId, shopId, now + 5_000L, now)
        }
    }

    /**
     * Closes a superseded event as COMPLETED with no targets or acknowledgements, after checking
     * that its stored type and aggregate match what the caller expects. It returns true only when
     * the update touched a row. Blank identifiers are refused up front with
     * IllegalArgumentException.
     */
    fun retireOutgoingSuperseded(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
        expectedEventType: String,
        expectedAggregateId: String,
    ): Boolean {
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        requireValidScope(shopId)
        require(eventId.isNotBlank()) { "被取代的同步事件缺少 eventId" }
        require(expectedEventType.isNotBlank()) { "被取代的同步事件缺少类型" }
        require(expectedAggregateId.isNotBlank()) { "被取代的同步事件缺少聚合标识" }
        return ShopScopedDatabaseTransaction.run(database, expectedShopToken, {}) retirement@{
            val dao = database.syncLedgerDao()
            val event = dao.getOutbox(eventId) ?: return@retirement false
            if (event.shopId != shopId) return@retirement false
            val now = System.currentTimeMillis()
            val state = try {
                SyncOutboxDeliveryIntegrityPolicy.validate(event)
            } catch (error: Throwable) {
                quarantineOutboxIntegrityFailure(dao, event, "OUTBOX_DELIVERY_STATE_CORRUPT", error, now)
                return@retirement false
            }
            if (
                !SyncOutboxDeliveryIntegrityPolicy.canRetireSupersededDelivery(
                    event = event,
                    validated = state,
                    expectedEventType = expectedEventType,
                    expectedAggregateId = expectedAggregateId,
                )
            ) {
                return@retirement false
            }
            dao.updateOutboxAfterMemberRemoved(
                eventId = event.eventId,
                shopId = event.shopId,
                targetSnsJson = "[]",
                acknowledgedSnsJson = "[]",
                peerAcknowledged = true,
                state = SyncOutboxState.COMPLETED.name,
                updatedAt = now,
            ) > 0
        }
    }

    /**
     * Points a pending command at a single leader device. An acknowledgement is kept only if that
     * leader had already acknowledged. For example, targets {A,B} with acknowledgements {B},
     * retargeted to B, become targets {B} and acknowledgements {B}. Events that are fully
     * acknowledged, under review or rejected return false.
     */
    fun retargetPendingCommand(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
        targetSn: String,
    ): Boolean {
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        requireValidScope(shopId)
        require(targetSn.isNotBlank()) { "命令重定向缺少 leader 节点" }
        return ShopScopedDatabaseTransaction.run(database, expectedShopToken, {}) {
            val dao = database.syncLedgerDao()
            val event = dao.getOutbox(eventId) ?: return@run false
            if (event.shopId != shopId || event.peerAcknowledged) return@run false
            val state = try {
                SyncOutboxDeliveryIntegrityPolicy.validate(event)
            } catch (error: Throwable) {
                quarantineOutboxIntegrityFailure(dao, event, "OUTBOX_DELIVERY_STATE_CORRUPT", error, System.currentTimeMillis())
                return@run false
            }
            if (event.state == "NEEDS_REVIEW" || state.terminalRejections.isNotEmpty()) {
                return@run false
            }
            val refreshed = event.copy(targetSnsJson = toJsonArray(setOf(targetSn)))
            val acknowledged = state.acknowledgedSns.intersect(setOf(targetSn))
            dao.updateOutboxTargets(eventId, shopId, refreshed.targetSnsJson, System.currentTimeMillis())
            updateDeliveryState(dao, refreshed, acknowledged, emptyList(), System.currentTimeMillis())
            true
        }
    }

    /**
     * Replaces the targets of an order snapshot event whose source and business payload match. The
     * method returns true without writing when the targets already equal targetSns and no
     * rejections exist. Validation errors here are not caught and propagate.
     */
    fun reconcileOrderSnapshotTargets(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
        sourceSn: String,
        expectedPayloadJson: String,
        targetSns: Set<String>,
        handoffToCoordinator: Boolean,
    ): Boolean {
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        requireValidScope(shopId)
        // The new target set must be non-empty, contain no blank entries, and exclude the source
        // device itself.
        require(targetSns.isNotEmpty() && targetSns.all { it.isNotBlank() && it != sourceSn })
        return ShopScopedDatabaseTransaction.run(database, expectedShopToken, {}) {
            val dao = database.syncLedgerDao()
            val event = dao.getOutbox(eventId) ?: return@run false
            if (
                event.shopId != shopId ||
                event.sourceSn != sourceSn ||
                !SyncOutboxPayloadIdentityPolicy.isSameBusinessFact(event.payloadJson, expectedPayloadJson)
            ) return@run false
            val state = SyncOutboxDeliveryIntegrityPolicy.validate(event)
            if (!SyncOrderRouteRecoveryPolicy.canReconcile(event)) return@run false
            if (state.targetSns == targetSns && state.terminalRejections.isEmpty()) return@run true
            val now = System.currentTimeMillis()
            val refreshed = event.copy(targetSnsJson = toJsonArray(targetSns))
            dao.updateOutboxTargets(eventId, shopId, refreshed.targetSnsJson, now)
            // Handing off to the coordinator clears every acknowledgement, so all targets are
            // delivered again. Otherwise only acknowledgements from targets that remain are kept.
            // Rejections are cleared, and the earlier lastError appears only in the log line
            // below.
            updateDeliveryState(
                dao = dao,
                event = refreshed,
                acknowledgedSns = if (handoffToCoordinator) emptySet() else state.acknowledgedSns.intersect(targetSns),
                rejections = emptyList(),
                updatedAt = now,
            )
            CoreLogger.i(
                TAG,
                "order snapshot route reconciled eventId=$eventId from=${state.targetSns} to=$targetSns shopId=$shopId sourceSn=$sourceSn previousRejections=${event.lastError}",
            )
            true
        }
    }

    /**
     * Reopens a REJECTED inbox business message from the same source and type for another attempt.
     * The stored lastError is passed to recoverInboxRouteRejection as expectedResult. Order sync
     * tasks are refused, inside the transaction, by the require below. Rows without a lastError
     * are left alone.
     */
    fun recoverIncomingBusinessMessageRejection(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
        sourceSn: String,
        eventType: String,
    ) {
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        ShopScopedDatabaseTransaction.run(database, expectedShopToken, {}) {
            require(eventType != "ORDER_SYNC_TASK")
            val dao = database.syncLedgerDao()
            val existing = dao.getInbox(eventId, shopId) ?: return@run
            if (
                existing.state == "REJECTED" &&
                existing.sourceSn == sourceSn &&
                existing.eventType == eventType
            ) {
                val previousError = existing.lastError ?: return@run
                CoreLogger.w(TAG, "重新校验历史拒收业务消息 event=$existing")
                dao.recoverInboxRouteRejection(
                    eventId = eventId,
                    shopId = shopId,
                    sourceSn = sourceSn,
                    expectedResult = previousError,
                )
            }
        }
    }

    /**
     * Closes an event the local device originated once the current master has acknowledged it,
     * leaving the master as the only target and acknowledger. Invalid input returns false instead
     * of throwing. The state written is COMPLETED whatever backendRequired says, and the log
     * records that flag.
     */
    fun transferOutgoingResponsibilityToMaster(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
        localSn: String,
        masterSn: String,
        relayableEventTypes: Set<String>,
    ): Boolean {
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        requireValidScope(shopId)
        if (
            eventId.isBlank() ||
            localSn.isBlank() ||
            masterSn.isBlank() ||
            localSn == masterSn ||
            relayableEventTypes.isEmpty()
        ) return false
        return ShopScopedDatabaseTransaction.run(database, expectedShopToken, {}) {
            val dao = database.syncLedgerDao()
            val event = dao.getOutbox(eventId) ?: return@run false
            if (
                event.shopId != shopId ||
                event.sourceSn != localSn ||
                event.eventType !in relayableEventTypes ||
                event.state == "COMPLETED" ||
                event.state == "NEEDS_REVIEW"
            ) return@run false
            val state = SyncOutboxDeliveryIntegrityPolicy.validate(event)
            // The master must be a target and must have acknowledged, and no rejections may exist.
            // Otherwise responsibility stays with the local device.
            if (
                masterSn !in state.targetSns ||
                masterSn !in state.acknowledgedSns ||
                state.terminalRejections.isNotEmpty()
            ) return@run false
            val now = System.currentTimeMillis()
            val completed = dao.updateOutboxAfterMemberRemoved(
                eventId = event.eventId,
                shopId = event.shopId,
                targetSnsJson = JSONArray(listOf(masterSn)).toString(),
                acknowledgedSnsJson = JSONArray(listOf(masterSn)).toString(),
                peerAcknowledged = true,
                state = SyncOutboxState.COMPLETED.name,
                updatedAt = now,
            ) > 0
            if (completed) {
                CoreLogger.i(
                    TAG,
                    "旧主机投递责任移交 shopId=$shopId eventId=$eventId master=$masterSn formerTargets=${state.targetSns} backendRequired=${event.backendRequired}",
                )
            }
            completed
        }
    }

    /**
     * Removes the master's acknowledgement so the master handles the event again, but only while
     * work remains. Work remains when a non-master target is still unacknowledged, or when a
     * backend acknowledgement is still owed. For example, targets {M,A} with acknowledgements {M}
     * give acknowledgements {} and state PENDING.
     */
    fun reopenMasterAcknowledgementForHandoff(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
        localSn: String,
        masterSn: String,
        relayableEventTypes: Set<String>,
    ): Boolean {
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        requireValidScope(shopId)
        return ShopScopedDatabaseTransaction.run(database, expectedShopToken, {}) {
            val dao = database.syncLedgerDao()
            val event = dao.getOutbox(eventId) ?: return@run false
            if (
                event.shopId != shopId ||
                event.sourceSn != localSn ||
                event.eventType !in relayableEventTypes ||
                event.state == "COMPLETED" ||
                event.state == "NEEDS_REVIEW"
            ) return@run false
            val state = SyncOutboxDeliveryIntegrityPolicy.validate(event)
            if (
                masterSn !in state.acknowledgedSns ||
                state.terminalRejections.isNotEmpty()
            ) return@run false
            val nonMasterPending = (state.targetSns - state.acknowledgedSns)
                .any { it != masterSn }
            // When every target except possibly the master has acknowledged and no backend
            // acknowledgement is owed, there is nothing to hand over, so the acknowledgement
            // stays.
            if (!nonMasterPending && (!event.backendRequired || event.backendAcknowledged)) return@run false
            val now = System.currentTimeMillis()
            updateDeliveryState(
                dao = dao,
                event = event,
                acknowledgedSns = state.acknowledgedSns - masterSn,
                rejections = emptyList(),
                updatedAt = now,
            )
            CoreLogger.i(
                TAG,
                "旧 ACK 重新交现任主机接管 shopId=$shopId eventId=$eventId master=$masterSn pending=${state.targetSns - state.acknowledgedSns} backendRequired=${event.backendRequired}",
            )
            true
        }
    }

    /**
     * For an event that still owes a backend acknowledgement but has no peer targets, closes the
     * peer side and sets REPLICATED so that only backend reporting remains. Events with targets or
     * rejections return false.
     */
    fun closeEmptyPeerDeliveryForBackend(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
    ): Boolean {
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        requireValidScope(shopId)
        return ShopScopedDatabaseTransaction.run(database, expectedShopToken, {}) {
            val dao = database.syncLedgerDao()
            val event = dao.getOutbox(eventId) ?: return@run false
            if (
                event.shopId != shopId ||
                !event.backendRequired ||
                event.backendAcknowledged ||
                event.state == "NEEDS_REVIEW"
            ) return@run false
            val state = SyncOutboxDeliveryIntegrityPolicy.validate(event)
            if (state.targetSns.isNotEmpty() || state.terminalRejections.isNotEmpty()) return@run false
            dao.updateOutboxAfterMemberRemoved(
                eventId = eventId,
                shopId = shopId,
                targetSnsJson = "[]",
                acknowledgedSnsJson = "[]",
                peerAcknowledged = true,
                state = SyncOutboxState.REPLICATED.name,
                updatedAt = System.currentTimeMillis(),
            ) > 0
        }
    }

    /**
     * Reopens a REJECTED order snapshot inbox row from the same source when the policy judges the
     * stored result revalidatable. Because of && short-circuiting, the DAO update runs only after
     * every check passes. The method returns true only when exactly one row was recovered.
     */
    fun recoverIncomingOrderSnapshotRejection(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
        sourceSn: String,
    ): Boolean {
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        return ShopScopedDatabaseTransaction.run(database, expectedShopToken, {}) {
            val dao = database.syncLedgerDao()
            val existing = dao.getInbox(eventId, shopId) ?: return@run false
            val previousError = existing.lastError ?: return@run false
            existing.eventType == "ORDER_SYNC_TASK" &&
                existing.sourceSn == sourceSn &&
                existing.state == "REJECTED" &&
                SyncOrderRouteRecoveryPolicy.isRevalidatableSnapshotResult(previousError) &&
                dao.recoverInboxRouteRejection(
                    eventId = eventId,
                    shopId = shopId,
                    sourceSn = sourceSn,
                    expectedResult = previousError,
                ) == 1
        }
    }

    /**
     * Records the backend acknowledgement, even when the delivery JSON is corrupt. Corrupt rows,
     * rows under review and rows with rejections end in NEEDS_REVIEW. Fully satisfied peer
     * delivery gives COMPLETED, and anything else gives BACKEND_REPORTED. A corrupt row is
     * quarantined first and then overwritten with the backend flag.
     */
    fun markBackendAcknowledged(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
    ) {
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        requireValidScope(shopId)
        ShopScopedDatabaseTransaction.run(database, expectedShopToken, {}) {
            val dao = database.syncLedgerDao()
            val event = dao.getOutbox(eventId) ?: return@run
            if (event.shopId != shopId) return@run
            val state = try {
                SyncOutboxDeliveryIntegrityPolicy.validate(event)
            } catch (error: Throwable) {
                quarantineOutboxIntegrityFailure(dao, event, "OUTBOX_DELIVERY_STATE_CORRUPT", error, System.currentTimeMillis())
                null
            }
            val backendState = if (
                state == null ||
                event.state == "NEEDS_REVIEW" ||
                state.terminalRejections.isNotEmpty()
            ) {
                SyncOutboxState.NEEDS_REVIEW
            } else if (state.peerDeliverySatisfied) {
                SyncOutboxState.COMPLETED
            } else {
                SyncOutboxState.BACKEND_REPORTED
            }
            dao.markBackendAcknowledged(
                eventId = eventId,
                shopId = shopId,
                state = backendState.name,
                updatedAt = System.currentTimeMillis(),
            )
        }
    }

    /**
     * Collects the ids of backend-pending events for one aggregate and type, outside a
     * transaction, with scope checks before and after the read. The returned batch carries the
     * database and token, so markCapturedBackendAcknowledged can later acknowledge exactly these
     * ids.
     */
    fun captureBackendAcknowledgementBatch(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        shopId: Long,
        aggregateId: String,
        eventType: String,
    ): SyncBackendAcknowledgementBatch {
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        requireValidScope(shopId)
        require(aggregateId.isNotBlank() && eventType.isNotBlank())
        val pending = database.syncLedgerDao().getBackendPendingOutboxByAggregate(
            shopId = shopId,
            aggregateId = aggregateId,
            eventType = eventType,
        )
        ShopDataScope.requireUnchanged(expectedShopToken)
        return SyncBackendAcknowledgementBatch(
            database = database,
            expectedShopToken = expectedShopToken,
            shopId = shopId,
            eventIds = pending.map(SyncOutboxEntity::eventId),
        )
    }

    /**
     * Acknowledges each captured id in its own transaction. A failure does not stop the rest of
     * the batch, but the scope is re-checked after each failure, so a scope change ends the loop
     * by throwing. The first failure is rethrown at the end, with later ones attached as
     * suppressed exceptions.
     */
    fun markCapturedBackendAcknowledged(batch: SyncBackendAcknowledgementBatch) {
        ShopDataScope.requireUnchanged(batch.expectedShopToken)
        var firstFailure: Throwable? = null
        // 逐项推进；单条事件异常不阻断同批其它确认。
        for (eventId in batch.eventIds) {
            try {
                markBackendAcknowledged(
                    database = batch.database,
                    expectedShopToken = batch.expectedShopToken,
                    eventId = eventId,
                    shopId = batch.shopId,
                )
            } catch (cancellation: CancellationException) {
                // Cancellation is rethrown at once instead of being collected, so the loop stops
                // when the caller is cancelled.
                throw cancellation
            } catch (error: Exception) {
                ShopDataScope.requireUnchanged(batch.expectedShopToken)
                CoreLogger.e(
                    TAG,
                    "后台确认单项收尾失败 eventId=$eventId token=${batch.expectedShopToken} capturedEventIds=${batch.eventIds}",
                    error,
                )
                val first = firstFailure
                if (first == null) {
                    firstFailure = error
                } else if (first !== error) {
                    first.addSuppressed(error)
                }
            }
        }
        ShopDataScope.requireUnchanged(batch.expectedShopToken)
        firstFailure?.let { throw it }
    }

    /**
     * Same rules as scheduleOutgoingRetry: the next attempt goes five seconds ahead, subject to
     * canScheduleRetry, and corrupt rows are quarantined. This method also stores the dispatch
     * error text as lastError.
     */
    fun markDispatchFailed(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
        error: String,
    ) {
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        requireValidScope(shopId)
        val now = System.currentTimeMillis()
        ShopScopedDatabaseTransaction.run(database, expectedShopToken, {}) {
            val dao = database.syncLedgerDao()
            val event = dao.getOutbox(eventId) ?: return@run
            if (event.shopId != shopId) return@run
            val state = try {
                SyncOutboxDeliveryIntegrityPolicy.validate(event)
            } catch (throwable: Throwable) {
                quarantineOutboxIntegrityFailure(dao, event, "OUTBOX_DELIVERY_STATE_CORRUPT", throwable, now)
                return@run
            }
            if (!SyncOutboxDeliveryIntegrityPolicy.canScheduleRetry(event, state)) return@run
            dao.markDispatchFailed(
                eventId = eventId,
                shopId = shopId,
                nextRetryAt = now + 5_000L,
                lastError = error,
                updatedAt = now,
            )
        }
    }

    /**
     * 原子取得持久Inbox租约，避免业务执行期间被同店重复投递/并发接收者重复执行。
     */
    fun reserveIncomingWithLease(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
        sourceSn: String,
        eventType: String,
    ): SyncInboxLeaseReservation {
        // Identity fields must be non-blank and the token must match before the recovery pass or
        // reservation runs.
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        require(eventId.isNotBlank()) { "持久同步 Inbox 缺少 eventId" }
        require(sourceSn.isNotBlank()) { "持久同步 Inbox 缺少来源设备" }
        require(eventType.isNotBlank()) { "持久同步 Inbox 缺少事件类型" }

        // 恢复上一进程遗留的 Inbox。
        inboxProcessRecovery.recoverOnce(database, expectedShopToken) {
            ShopScopedDatabaseTransaction.run(database, expectedShopToken, {}) {
                database.syncLedgerDao().recoverPreviousProcessInbox(shopId)
            }
        }

        val reservation = ShopScopedDatabaseTransaction.run(database, expectedShopToken, {}) {
            val now = System.currentTimeMillis()
            val dao = database.syncLedgerDao()
            // A new inbox row starts in RECEIVED, with receivedAt = now as its lease token and the
            // last two fields null.
            val inserted = dao.insertInboxIfAbsent(
                SyncInboxEntity(
                    eventId,
                    shopId,
                    sourceSn,
                    eventType,
                    "RECEIVED",
                    now,
                    null,
                    null,
                ),
            )
            // When the insert did not return -1, the row is new, and the caller holds the lease
            // with token now.
            if (inserted != -1L) {
                return@run SyncInboxLeaseReservation(SyncInboxReservation.ACQUIRED, now)
            }

            // An existing row with another source or type for the same eventId is an identity
            // conflict and fails with IllegalArgumentException.
            val existing = requireNotNull(dao.getInbox(eventId, shopId))
            require(existing.sourceSn == sourceSn && existing.eventType == eventType) {
                "Inbox事件身份冲突 existing=$existing sourceSn=$sourceSn eventType=$eventType"
            }
            // PROCESSED and REJECTED are terminal and returned as such. Any other state is an
            // unfinished reservation that may be taken over once its lease has expired.
            when (existing.state) {
                "PROCESSED" -> SyncInboxLeaseReservation(
                    SyncInboxReservation.ALREADY_PROCESSED,
                )
                "REJECTED" -> SyncInboxLeaseReservation(
                    SyncInboxReservation.ALREADY_REJECTED,
                )
                else -> {
                    // 取max保证本次执行令牌永远前移。
                    check(existing.receivedAt < Long.MAX_VALUE) {
                        "Inbox租约令牌溢出 event=$existing"
                    }
                    // For example, now = 1000 with stored receivedAt = 1000 gives leaseAt = 1001.
                    // The new token always differs from the earlier holder's, so the earlier
                    // holder's lease-checked writes no longer match.
                    val leaseAt = maxOf(now, existing.receivedAt + 1L)
                    // The takeover counts only if exactly one row was updated under the expiry
                    // cutoff now − 120,000 ms. Otherwise the event is reported BUSY, with no
                    // token.
                    val acquired = dao.reacquireInbox(
                        eventId = eventId,
                        shopId = shopId,
                        receivedAt = leaseAt,
                        leaseExpiredBefore = now - INBOX_LEASE_MILLIS,
                    ) == 1
                    if (acquired) {
                        SyncInboxLeaseReservation(SyncInboxReservation.ACQUIRED, leaseAt)
                    } else {
                        SyncInboxLeaseReservation(SyncInboxReservation.BUSY)
                    }
                }
            }
        }
        // History cleanup is queued after every reservation, whatever its outcome.
        // cleanupInboxIfNeeded throttles it to at most one deletion per hour across the process.
        ledgerMaintenance.launch(
            name = "inbox-history",
            identity = database to expectedShopToken,
            validate = { ShopDataScope.requireUnchanged(expectedShopToken) },
            failed = { _, error ->
                CoreLogger.e(
                    TAG,
                    "Inbox历史清理失败 eventId=$eventId token=$expectedShopToken sourceSn=$sourceSn eventType=$eventType reservation=$reservation",
                    error,
                )
            },
            action = {
                ShopScopedDatabaseTransaction.run(database, expectedShopToken, {}) {
                    cleanupInboxIfNeeded(database.syncLedgerDao(), System.currentTimeMillis())
                }
            },
        )
        // The scope is checked once more after the background task is queued, so a reservation is
        // not returned under a scope that changed during the call.
        ShopDataScope.requireUnchanged(expectedShopToken)
        return reservation
    }

    /** 只允许持有当前receivedAt租约令牌的执行结果提交终态。 */
    fun markIncomingProcessedWithLease(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
        leaseReceivedAtMillis: Long,
    ): Boolean {
        // A blank eventId returns false before the token and scope checks. True means this
        // caller's receivedAt token matched and exactly one row became PROCESSED.
        if (eventId.isBlank()) return false
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        return ShopScopedDatabaseTransaction.run(database, expectedShopToken, {}) {
            database.syncLedgerDao().markInboxProcessedWithLease(
                eventId = eventId,
                shopId = shopId,
                leaseReceivedAt = leaseReceivedAtMillis,
                processedAt = System.currentTimeMillis(),
            ) == 1
        }
    }

    fun markIncomingFailedWithLease(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
        leaseReceivedAtMillis: Long,
        error: String,
    ): Boolean {
        // Same lease rule as markIncomingProcessedWithLease. The error is stored on the row, and
        // the result is true only when exactly one row matched the token.
        if (eventId.isBlank()) return false
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        return ShopScopedDatabaseTransaction.run(database, expectedShopToken, {}) {
            database.syncLedgerDao().markInboxFailedWithLease(
                eventId = eventId,
                shopId = shopId,
                leaseReceivedAt = leaseReceivedAtMillis,
                lastError = error,
            ) == 1
        }
    }

    fun markIncomingRejectedWithLease(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
        leaseReceivedAtMillis: Long,
        rejectionResult: String,
    ): Boolean {
        // Stores rejectionResult as the terminal rejection for the lease holder.
        // loadIncomingRejection later returns that stored text through lastError.
        if (eventId.isBlank()) return false
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        return ShopScopedDatabaseTransaction.run(database, expectedShopToken, {}) {
            database.syncLedgerDao().markInboxRejectedWithLease(
                eventId = eventId,
                shopId = shopId,
                leaseReceivedAt = leaseReceivedAtMillis,
                processedAt = System.currentTimeMillis(),
                rejectionResult = rejectionResult,
            ) == 1
        }
    }

    /**
     * 返回已拒收 Inbox 事件的原始拒收结果，不触发任何业务副作用。
     */
    fun loadIncomingRejection(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
    ): String? {
        // The read is not wrapped in a transaction. Scope checks before and after it guard against
        // a shop switch in between. Rows that are not REJECTED give null.
        if (eventId.isBlank()) return null
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        val result = database.syncLedgerDao().getInbox(eventId, shopId)
            ?.takeIf { it.state == "REJECTED" }
            ?.lastError
        ShopDataScope.requireUnchanged(expectedShopToken)
        return result
    }

    /**
     * Clears review state and rejections on a non-task business message whose stored identity and
     * payload still equal the given event, so delivery resumes. It returns false for a missing or
     * COMPLETED row and true otherwise. A changed identity throws IllegalStateException from
     * check.
     */
    fun revalidateOutgoingBusinessMessage(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        event: SyncOutboxEntity,
    ): Boolean {
        require(event.shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        requireValidScope(event.shopId)
        require(event.eventType != ORDER_TASK_OUTBOX_EVENT_TYPE)
        return ShopScopedDatabaseTransaction.run(database, expectedShopToken, {}) {
            val dao = database.syncLedgerDao()
            val current = dao.getOutbox(event.eventId) ?: return@run false
            check(
                current.shopId == event.shopId &&
                    current.sourceSn == event.sourceSn &&
                    current.eventType == event.eventType &&
                    current.aggregateId == event.aggregateId &&
                    current.payloadJson == event.payloadJson,
            ) {
                "原业务消息恢复身份已变化 expected=$event current=$current"
            }
            // A row that needs no resuming still returns true, which tells the caller the message
            // stays deliverable as stored.
            if (current.state == "COMPLETED") return@run false
            val state = SyncOutboxDeliveryIntegrityPolicy.validate(current)
            val shouldResume = current.state == "NEEDS_REVIEW" ||
                state.terminalRejections.isNotEmpty()
            if (!shouldResume) return@run true
            CoreLogger.w(TAG, "原业务消息重新校验后恢复投递 event=$current")
            // Acknowledgements are kept, and rejections are dropped, so updateDeliveryState moves
            // the event out of NEEDS_REVIEW.
            updateDeliveryState(
                dao = dao,
                event = current,
                acknowledgedSns = state.acknowledgedSns,
                rejections = emptyList(),
                updatedAt = System.currentTimeMillis(),
            )
            true
        }
    }

    /**
     * 自动出队跳过订单同步任务。
     */
    fun pendingOutgoing(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        limit: Int = 200,
        after: SyncOutboxEntity? = null,
        scanStartedAtMillis: Long = Long.MAX_VALUE,
    ): List<SyncOutboxEntity> {
        // Pages through due outbox rows with a keyset cursor built from the previous page's last
        // row (nextRetryAt, updatedAt, createdAt, eventId). Without a cursor, each key starts from
        // its minimum. The limit is clamped to 1..1000, so 0 becomes 1 and 5000 becomes 1000.
        // Every call also queues a compaction.
        ShopDataScope.requireUnchanged(expectedShopToken)
        val pending = database.syncLedgerDao().getPendingOutbox(
            shopId = expectedShopToken.shopId,
            nowMillis = System.currentTimeMillis(),
            scanStartedAtMillis = scanStartedAtMillis,
            excludedEventType = ORDER_TASK_OUTBOX_EVENT_TYPE,
            limit = limit.coerceIn(1, 1_000),
            afterRetryAt = after?.nextRetryAt ?: Long.MIN_VALUE,
            afterUpdatedAt = after?.updatedAt ?: Long.MIN_VALUE,
            afterCreatedAt = after?.createdAt ?: Long.MIN_VALUE,
            afterEventId = after?.eventId.orEmpty(),
        )
        ShopDataScope.requireUnchanged(expectedShopToken)
        requestOutgoingCompaction(database, expectedShopToken)
        return pending
    }

    fun pendingOutgoingByEventType(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventType: String,
        limit: Int = 200,
        after: SyncOutboxEntity? = null,
        nowMillis: Long = System.currentTimeMillis(),
        includeRouteRejected: Boolean = false,
    ): List<SyncOutboxEntity> {
        // Same cursor and clamping as pendingOutgoing, but filtered to one event type and with a
        // caller-supplied clock. includeRouteRejected is passed through to the query. Compaction
        // is queued only for conflatable types.
        require(eventType.isNotBlank()) { "同步事件类型为空" }
        ShopDataScope.requireUnchanged(expectedShopToken)
        val pending = database.syncLedgerDao().getPendingOutboxByEventTypePage(
            shopId = expectedShopToken.shopId,
            eventType = eventType,
            nowMillis = nowMillis,
            afterNextRetryAt = after?.nextRetryAt ?: Long.MIN_VALUE,
            afterUpdatedAt = after?.updatedAt ?: Long.MIN_VALUE,
            afterCreatedAt = after?.createdAt ?: Long.MIN_VALUE,
            afterEventId = after?.eventId.orEmpty(),
            limit = limit.coerceIn(1, 1_000),
            includeRouteRejected = includeRouteRejected,
        )
        ShopDataScope.requireUnchanged(expectedShopToken)
        if (eventType in SyncOutboxConflationPolicy.types) {
            requestOutgoingCompaction(database, expectedShopToken)
        }
        return pending
    }

    fun outgoingByAggregate(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        shopId: Long,
        eventType: String,
        aggregateId: String,
    ): List<SyncOutboxEntity> {
        // A blank type or aggregate returns an empty list without querying, after the same scope
        // checks as the other readers.
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        requireValidScope(shopId)
        val events =
            if (eventType.isBlank() || aggregateId.isBlank()) {
                emptyList()
            } else {
                database.syncLedgerDao().getOutboxByAggregate(shopId, eventType, aggregateId)
            }
        ShopDataScope.requireUnchanged(expectedShopToken)
        return events
    }

    fun outgoing(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        shopId: Long,
    ): SyncOutboxEntity? {
        require(shopId == expectedShopToken.shopId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        requireValidScope(shopId)
        // getOutbox looks up by eventId alone, so a row from another shop is filtered out here and
        // reported as null.
        val event =
            if (eventId.isBlank()) {
                null
            } else {
                database.syncLedgerDao().getOutbox(eventId)?.takeIf { it.shopId == shopId }
            }
        ShopDataScope.requireUnchanged(expectedShopToken)
        return event
    }

    /**
     * Returns the targets to treat as rejected. The "__local_outbox__" sentinel, or a NEEDS_REVIEW
     * state with no decoded rejections, widens the result to every unacknowledged target. For
     * example, targets {A,B,C} with acknowledgements {A} give {B,C}. Otherwise the result is the
     * rejected peers, in decode order.
     */
    fun rejectedTargetSns(event: SyncOutboxEntity): Set<String> {
        val rejectedTargets = decodeRejectionsFailClosed(event)
            .mapTo(LinkedHashSet()) { it.targetSn }
        return when {
            "__local_outbox__" in rejectedTargets ->
                toStringSet(event.targetSnsJson) - toStringSet(event.acknowledgedSnsJson)
            rejectedTargets.isEmpty() && event.state == "NEEDS_REVIEW" ->
                toStringSet(event.targetSnsJson) - toStringSet(event.acknowledgedSnsJson)
            else -> rejectedTargets
        }
    }

    /**
     * Reports whether an acknowledgement from peerSn is still expected. A missing row, another
     * shop's row, corrupt state, or a peer outside the targets all answer true. False means the
     * event is COMPLETED, peer delivery is satisfied, or this peer already acknowledged. Blank
     * input answers false.
     */
    fun hasPendingMessageAcknowledgement(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        eventId: String,
        peerSn: String,
    ): Boolean {
        ShopDataScope.requireUnchanged(expectedShopToken)
        if (eventId.isBlank() || peerSn.isBlank()) return false
        val event = database.syncLedgerDao().getOutbox(eventId)
        ShopDataScope.requireUnchanged(expectedShopToken)
        if (event == null || event.shopId != expectedShopToken.shopId) {
            return true
        }
        if (event.state == "COMPLETED") return false
        val state = runCatching { SyncOutboxDeliveryIntegrityPolicy.validate(event) }.getOrNull()
            ?: return true
        if (state.peerDeliverySatisfied) return false
        return when (peerSn) {
            in state.targetSns -> peerSn !in state.acknowledgedSns
            else -> true
        }
    }

    /**
     * Moves an event into review with nextRetryAt Long.MAX_VALUE. The stored rejection uses the
     * "__local_outbox__" target and the full stack trace as its message. The caller supplies the
     * transaction, and the stored row is logged alongside the failure.
     */
    private fun quarantineOutboxIntegrityFailure(
        dao: SyncLedgerDao,
        event: SyncOutboxEntity,
        errorCode: String,
        throwable: Throwable,
        updatedAt: Long,
    ) {
        val error = SyncOutboxTargetFailureCodec.encode(
            listOf(
                SyncOutboxTargetRejection(
                    targetSn = "__local_outbox__",
                    errorCode = errorCode,
                    message = throwable.stackTraceToString(),
                    rejectedAtMillis = updatedAt,
                ),
            ),
        )
        CoreLogger.e(
            TAG,
            "原Outbox投递状态损坏 errorCode=$errorCode event=$event",
            throwable,
        )
        dao.quarantineOutbox(
            eventId = event.eventId,
            shopId = event.shopId,
            nextRetryAt = Long.MAX_VALUE,
            lastError = error,
            updatedAt = updatedAt,
        )
    }

    /**
     * 按确认节点与拒收结果重新计算并写入 Outbox 投递状态。
     */
    private fun updateDeliveryState(
        dao: SyncLedgerDao,
        event: SyncOutboxEntity,
        acknowledgedSns: Set<String>,
        rejections: List<SyncOutboxTargetRejection>,
        updatedAt: Long,
        retryWhenNoTargets: Boolean = false,
    ) {
        // pending excludes both acknowledged and rejected targets, but peerAcknowledged needs
        // every target acknowledged. An empty target set is never peer-acknowledged.
        val targets = toStringSet(event.targetSnsJson)
        val rejected = rejections.mapTo(LinkedHashSet()) { it.targetSn }
        val pending = targets - acknowledgedSns - rejected
        val peerAcknowledged = targets.isNotEmpty() && acknowledgedSns.containsAll(targets)
        // The first matching case wins: any rejection means review, before backend flags are
        // considered. For example, targets {A,B} with acknowledgements {A}, backendRequired and no
        // backend acknowledgement give PENDING. Acknowledgements {A,B} give REPLICATED, and
        // COMPLETED follows once the backend acknowledges.
        val nextState = when {
            rejections.isNotEmpty() -> SyncOutboxState.NEEDS_REVIEW
            peerAcknowledged && (!event.backendRequired || event.backendAcknowledged) -> SyncOutboxState.COMPLETED
            peerAcknowledged -> SyncOutboxState.REPLICATED
            event.backendAcknowledged -> SyncOutboxState.BACKEND_REPORTED
            else -> SyncOutboxState.PENDING
        }
        // nextRetryAt becomes Long.MAX_VALUE when nothing is pending, which parks the row, and 0
        // otherwise, for immediate dispatch. With retryWhenNoTargets, an empty target set gets 0
        // instead. An empty rejection list writes a null lastError, clearing the previous one.
        dao.updateOutboxDeliveryState(
            eventId = event.eventId,
            shopId = event.shopId,
            acknowledgedSnsJson = toJsonArray(acknowledgedSns),
            peerAcknowledged = peerAcknowledged,
            state = nextState.name,
            nextRetryAt =
                if (pending.isEmpty() && (!retryWhenNoTargets || targets.isNotEmpty())) Long.MAX_VALUE
                else 0L,
            lastError = rejections.takeIf(List<SyncOutboxTargetRejection>::isNotEmpty)
                ?.let(SyncOutboxTargetFailureCodec::encode),
            updatedAt = updatedAt,
        )
    }

    /**
     * Decodes the stored rejections with the event's state and update time passed to
     * SyncOutboxTargetFailureCodec.decodeFailClosed. rejectedTargetSns uses this to turn lastError
     * into target serials.
     */
    private fun decodeRejectionsFailClosed(
        event: SyncOutboxEntity,
    ): List<SyncOutboxTargetRejection> {
        return SyncOutboxTargetFailureCodec.decodeFailClosed(
            state = event.state,
            value = event.lastError,
            updatedAtMillis = event.updatedAt,
        )
    }

    /** 按清理间隔节流，删除超过保留期的 Inbox 记录。 */
    internal fun cleanupInboxIfNeeded(
        dao: SyncLedgerDao,
        nowMillis: Long,
    ) {
        // The caller that wins compareAndSet claims the window and runs the deletion. A caller
        // inside the hour, or one that lost the race, returns without deleting. Starting from 0,
        // any now ≥ 3,600,000 passes the first time.
        val previousCleanupAt = lastCleanupAt.get()
        if (
            nowMillis - previousCleanupAt < CLEANUP_INTERVAL_MILLIS ||
            !lastCleanupAt.compareAndSet(previousCleanupAt, nowMillis)
        ) return
        dao.deleteExpiredInbox(nowMillis - INBOX_RETENTION_MILLIS)
    }

    /**
     * A shop id of zero or less fails before the per-shop scope check runs.
     */
    private fun requireValidScope(shopId: Long) {
        require(shopId > 0L) { "同步事件缺少有效店铺编号" }
        ShopDataScope.requireUnchanged(shopId)
    }

    /**
     * Blank entries are dropped, duplicates removed and values sorted, so equal sets always encode
     * to the same string. For example, ["b","a","a",""] becomes ["a","b"]. Values are not trimmed
     * here.
     */
    private fun toJsonArray(values: Collection<String>): String =
        JSONArray().apply {
            values
                .asSequence()
                .filter { it.isNotBlank() }
                .distinct()
                .sorted()
                .forEach { put(it) }
        }.toString()

    /**
     * Unparseable JSON is rethrown as IllegalArgumentException. Each entry is read with optString
     * and trimmed, a blank entry fails, and insertion order is kept.
     */
    private fun toStringSet(json: String): Set<String> {
        val array = try {
            JSONArray(json)
        } catch (e: Throwable) {
            throw IllegalArgumentException("同步目标状态 JSON 损坏", e)
        }
        return LinkedHashSet<String>().apply {
            for (index in 0 until array.length()) {
                val value = array.optString(index).trim()
                require(value.isNotBlank()) { "同步目标状态包含空节点" }
                add(value)
            }
        }
    }

}
