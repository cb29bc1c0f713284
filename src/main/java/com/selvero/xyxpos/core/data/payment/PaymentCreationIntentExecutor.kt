/*
 * Drives one order payment creation through persisted intent states (PREPARED, REQUESTING,
 * REMOTE_BOUND, then SUCCEEDED, EXPIRED or CANCELED) while a risk hold for the order is published
 * before the remote call and cleared once the attempt ends. execute registers the operation, and
 * executeActive, under a per-order lock, cancels abandoned attempts, closes attempts whose payment
 * is already committed locally, and asks startLocked whether to acquire the hold, call the remote
 * service or resume a bound result. The lock, the operations in flight, the HTTP attempts in
 * flight and the confirmed-but-unbound remote results all live in the shared
 * PaymentCreationExecutionState. Later terminal reports (markSucceeded, markCanceled, markExpired)
 * move the intent to its end state and release the hold through clearRiskHold before the record is
 * persisted as RELEASED.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.log.diagnosticOrNull
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Decision made by startLocked while holding the order lock; executeActive acts on it after the
 * lock is released, because its follow-up calls suspend.
 */
private sealed interface StartResult {
    data class AcquireRiskHold(val record: PaymentCreationAttemptRecord) : StartResult
    data class InvokeRemote(val record: PaymentCreationAttemptRecord) : StartResult
    data class Resume(val record: PaymentCreationAttemptRecord) : StartResult
}

/**
 * Turns every bridge failure except cancellation into false, so the caller treats the hold as
 * unconfirmed; cancellation is rethrown so coroutine cancellation still propagates.
 */
private fun defaultUpsertRiskHold(): suspend (PaymentCreationRiskHold) -> Boolean = { hold ->
    runCatching { OrderSyncBridge.upsertPaymentCreationRiskHold(hold) }
        .onFailure { if (it is CancellationException) throw it }
        .getOrDefault(false)
}

/**
 * Same failure policy as the upsert adapter: bridge errors mean "not cleared" and cancellation is
 * rethrown.
 */
private fun defaultClearRiskHold(): suspend (Long, Long, PaymentCreationRiskHoldClearance) -> Boolean = { shopId, orderId, clearance ->
    runCatching { OrderSyncBridge.clearPaymentCreationRiskHold(orderId, clearance) }
        .onFailure { if (it is CancellationException) throw it }
        .getOrDefault(false)
}

/**
 * 协调订单支付创建意图的持久状态、远端请求与风险锁。
 */
class PaymentCreationIntentExecutor(
    private val persistence: PaymentCreationIntentPersistence,
    private val newAttemptId: () -> String = { UUID.randomUUID().toString() },
    private val locallyCommittedPaymentStates: (
        shopId: Long,
        orderId: Long,
        remotePaymentIds: List<Long>
    ) -> Map<Long, PayStatus> = { _, _, _ -> emptyMap() },
    private val upsertRiskHold: suspend (PaymentCreationRiskHold) -> Boolean = defaultUpsertRiskHold(),
    private val clearRiskHold: suspend (Long, Long, PaymentCreationRiskHoldClearance) -> Boolean = defaultClearRiskHold(),
    private val state: PaymentCreationExecutionState = PaymentCreationExecutionState()
) {
    // Runs one creation for an operation and returns the remote payment, either freshly created or
    // resumed from an earlier bound record.
    suspend fun execute(
        operation: PaymentCreationOperation,
        remoteCreate: suspend (String) -> RemotePaymentResult
    ): RemotePaymentResult {
        // Only one execution per operationId may run against this state object; a second
        // concurrent call fails with a conflict instead of waiting.
        if (!state.activeOperations.add(operation.operationId)) {
            throw PaymentCreationIntentConflictException(operation.orderId)
        }
        try {
            return executeActive(operation, remoteCreate)
        } catch (throwable: Throwable) {
            // If the failure left the record still PREPARED, which means the remote call never
            // started (for example because the risk hold was refused), it is canceled and its hold
            // released; cleanup errors become suppressed so the original throwable is what
            // escapes.
            runCatching {
                val record = withOrderLock(operation.shopId, operation.orderId) {
                    val current = persistence.loadActive(operation.operationId)
                    if (current?.intent?.state == PaymentCreationIntentState.PREPARED) current else null
                }
                if (record != null) {
                    val rejected = markRemoteRejected(operation, record.intent.attemptId, throwable)
                    if (rejected != null) {
                        releaseTerminalRiskHold(rejected)
                    }
                }
            }.onFailure(throwable::addSuppressed)
            throw throwable
        } finally {
            // Removing the id lets later normalization treat any PREPARED record of this operation
            // as abandoned.
            state.activeOperations.remove(operation.operationId)
        }
    }

    private suspend fun executeActive(
        operation: PaymentCreationOperation,
        remoteCreate: suspend (String) -> RemotePaymentResult
    ): RemotePaymentResult {
        // Collects terminal records whose hold is still ACTIVE; they are released outside the lock
        // because clearRiskHold suspends and the lock block does not.
        val cleanupRecords = withOrderLock(operation.shopId, operation.orderId) {
            normalizeAbandonedAttempts(operation.shopId, operation.orderId)
            reconcileCommittedPayments(operation.shopId, operation.orderId)
            val pending = persistence.loadPending(operation.shopId, operation.orderId)
            pending.filter {
                it.intent.state in TERMINAL_STATES &&
                    it.riskHoldStatus == PaymentCreationRiskHoldStatus.ACTIVE
            }
        }
        // A failed cleanup is only logged, so leftovers from earlier attempts do not block the new
        // request; cancellation still propagates.
        cleanupRecords.forEach { cleanup ->
            try {
                releaseTerminalRiskHold(cleanup)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                diagnosticOrNull("payment_terminal_cleanup") {
                    CoreLogger.e("PaymentCreation", "终态清理失败，不阻塞新请求 record=$cleanup", exception)
                }
            }
        }
        // Each pass re-reads state under a fresh lock. Example for a new operation: pass one
        // inserts a PREPARED record without an active hold and returns AcquireRiskHold; after the
        // hold is marked ACTIVE, pass two moves the record to REQUESTING and returns InvokeRemote.
        while (true) {
            val result = withOrderLock(operation.shopId, operation.orderId) {
                normalizeAbandonedAttempts(operation.shopId, operation.orderId)
                reconcileCommittedPayments(operation.shopId, operation.orderId)
                startLocked(operation)
            }
            when (result) {
                is StartResult.AcquireRiskHold -> ensureRiskHoldActive(result.record)
                is StartResult.Resume -> return result.record.requirePersistedRemotePayment()
                is StartResult.InvokeRemote -> return invokeRemote(operation, result, remoteCreate)
            }
        }
    }

    /**
     * 此时 attempt 尚未释放 activeHttpAttempts，失败时总是重新抛出原始异常。
     */
    private suspend fun invokeRemote(
        operation: PaymentCreationOperation,
        invoke: StartResult.InvokeRemote,
        remoteCreate: suspend (String) -> RemotePaymentResult
    ): RemotePaymentResult {
        // The attempt id doubles as the client request id sent to the remote service.
        val attemptId = invoke.record.intent.attemptId
        // Set only once the response has passed validation, so a non-null value in the catch block
        // means a real remote payment exists.
        var remoteResult: RemotePaymentResult? = null
        try {
            // Failures from here until remoteResult is set count as a rejected or failed request
            // and cancel the intent.
            val created = remoteCreate(attemptId)
            validateRemotePayment(operation, created)
            remoteResult = created
            // 在移除 HTTP 屏障之前发布已确认结果，使放弃清理不会取消该尝试。
            state.confirmedRemoteResults[invoke.record.intent.attemptId] = created
            // bindRemote persists REMOTE_BOUND and removes the cached result; if it throws, the
            // cached result lets a later start resume from REQUESTING.
            val bound = bindRemote(operation, invoke.record.intent.attemptId, created)
            check(bound.intent.state == PaymentCreationIntentState.REMOTE_BOUND)
            return created
        } catch (cause: Throwable) {
            // Once a remote payment exists the intent must not be canceled, so the error is
            // rethrown unchanged and the record stays resumable.
            if (remoteResult != null || cause is RemotePaymentCreatedLocalStateException) throw cause
            // markRemoteRejected cancels the intent with a clearance; if that itself fails, the
            // failure is attached to the original cause.
            val rejected = runCatching { markRemoteRejected(operation, attemptId, cause) }
                .onFailure(cause::addSuppressed)
                .getOrNull()
            if (rejected != null) {
                runCatching {
                    // A release that returns false is turned into an exception so it appears as a
                    // suppressed error instead of being lost silently.
                    check(releaseTerminalRiskHold(rejected)) { "支付创建业务拒绝后的风险锁解除未取得确认" }
                }.onFailure(cause::addSuppressed)
            }
            throw cause
        } finally {
            // Runs on every path; after this, a REQUESTING record with no cached result and no
            // remote id counts as abandoned.
            state.activeHttpAttempts.remove(invoke.record.intent.attemptId)
        }
    }

    // Called when the payment is committed locally; it returns true only when the hold ends up
    // released or was not active.
    suspend fun markSucceeded(shopId: Long, paymentId: Long): Boolean =
        markTerminal(shopId, paymentId, PaymentCreationIntentState.SUCCEEDED, PaymentCreationRiskHoldClearReason.LOCAL_PAYMENT_COMMITTED, null, null)

    // expectedOrderId, when given, must match the stored order or an IllegalArgumentException is
    // thrown before any lock is taken.
    suspend fun markCanceled(shopId: Long, paymentId: Long, expectedOrderId: Long? = null): Boolean =
        markTerminal(shopId, paymentId, PaymentCreationIntentState.CANCELED, PaymentCreationRiskHoldClearReason.REMOTE_PAYMENT_CANCELED, null, expectedOrderId)

    // The evidence reference is stored in the clearance sent to clearRiskHold.
    suspend fun markExpired(shopId: Long, paymentId: Long, evidenceReference: String?): Boolean =
        markTerminal(shopId, paymentId, PaymentCreationIntentState.EXPIRED, PaymentCreationRiskHoldClearReason.REMOTE_PAYMENT_EXPIRED_VERIFIED, evidenceReference, null)

    // Republishes the hold with phase REMOTE_BOUND and the payment id. Returns false for a missing
    // or mismatched record or one that is not bound with an active hold, and true when the attempt
    // is already terminal or released, since no hold then needs publishing.
    suspend fun publishRemoteBoundRiskHold(shopId: Long, orderId: Long, paymentId: Long): Boolean {
        val record = withOrderLock(shopId, orderId) {
            persistence.loadByRemotePayment(shopId, paymentId)
        } ?: return false
        if (
            record.intent.orderId != orderId ||
            record.intent.remotePaymentId != paymentId
        ) return false
        if (
            record.intent.state in TERMINAL_STATES ||
            record.riskHoldStatus == PaymentCreationRiskHoldStatus.RELEASED
        ) return true
        if (
            record.intent.state != PaymentCreationIntentState.REMOTE_BOUND ||
            record.riskHoldStatus != PaymentCreationRiskHoldStatus.ACTIVE
        ) return false
        return upsertRiskHold(record.toRiskHold(PaymentCreationRiskHoldPhase.REMOTE_BOUND, paymentId))
    }

    // Unlike the boolean checks here, any inconsistency throws, so a commit never proceeds without
    // a bound creation record.
    fun requireRemoteBoundCommitContext(shopId: Long, orderId: Long, paymentId: Long): PaymentCreationCommitContext {
        require(shopId > 0 && orderId > 0 && paymentId > 0) { "支付提交创建绑定身份无效" }
        // The stored attemptId becomes the commit's clientRequestId, tying the commit to the same
        // request id the remote creation used.
        return withOrderLock(shopId, orderId) {
            val record = persistence.loadByRemotePayment(shopId, paymentId)
                ?: error("支付提交找不到远端创建意图")
            require(
                record.intent.orderId == orderId &&
                    record.intent.remotePaymentId == paymentId
            ) { "支付提交创建意图订单或 paymentId 不匹配" }
            require(record.intent.state == PaymentCreationIntentState.REMOTE_BOUND) {
                "支付提交创建意图尚未处于 REMOTE_BOUND"
            }
            PaymentCreationCommitContext(
                clientRequestId = record.intent.attemptId,
                requestFingerprint = record.operation.requestFingerprint,
                source = record.operation.source,
                channelSnapshot = record.operation.channelSnapshot
            )
        }
    }

    /**
     * 按请求指纹找回唯一的已远端绑定创建记录；多条匹配时视为身份冲突。
     */
    fun recoverCreatedPayment(
        shopId: Long,
        orderId: Long,
        fingerprint: (PaymentCreationOperation) -> String
    ): Pair<RemotePaymentResult, OrderPaymentChannelSnapshot>? {
        return withOrderLock(shopId, orderId) {
            // The stored fingerprint is compared with one recomputed from the stored operation, so
            // only bound records whose fingerprint still matches the current rule are recovered.
            val records = persistence.loadPending(shopId, orderId).filter { record ->
                !record.isDeleted &&
                    record.intent.state == PaymentCreationIntentState.REMOTE_BOUND &&
                    record.operation.requestFingerprint == fingerprint(record.operation)
            }
            // Two matching bound records for one order mean the identity cannot be resolved, so
            // this throws instead of picking one.
            if (records.size > 1) error("PAYMENT_CREATION_IDENTITY_CONFLICT")
            records.singleOrNull()?.let {
                it.requirePersistedRemotePayment() to it.operation.channelSnapshot
            }
        }
    }

    // True only when a bound record exists for the payment and its shop, order, payment id and
    // attempt id all equal the arguments; a missing record gives false.
    fun matchesRecordedPayment(
        shopId: Long,
        orderId: Long,
        paymentId: Long,
        requestId: String
    ): Boolean = withOrderLock(shopId, orderId) {
        val record = persistence.loadByRemotePayment(shopId, paymentId)
            ?: return@withOrderLock false
        record.intent.shopId == shopId &&
            record.intent.orderId == orderId &&
            record.intent.remotePaymentId == paymentId &&
            record.intent.attemptId == requestId
    }

    // Binds a remote result that was confirmed elsewhere to the active record. It returns false
    // when no active record exists, and for an already bound record it reports whether the ids
    // agree instead of rebinding.
    fun repairConfirmedRemoteBinding(
        operation: PaymentCreationOperation,
        attemptId: String,
        remotePayment: RemotePaymentResult
    ): Boolean {
        // Validation runs before taking the lock, so a bad response throws without touching
        // persisted state.
        validateRemotePayment(operation, remotePayment)
        return withOrderLock(operation.shopId, operation.orderId) {
            val current = persistence.loadActive(operation.operationId)
                ?: return@withOrderLock false
            require(current.intent.attemptId == attemptId) { "支付创建 attemptId 已变化" }
            if (current.intent.state == PaymentCreationIntentState.REMOTE_BOUND) {
                return@withOrderLock current.intent.remotePaymentId == remotePayment.id
            }
            val bound = transition(
                current = current,
                requested = current.intent.copy(
                    state = PaymentCreationIntentState.REMOTE_BOUND,
                    remotePaymentId = remotePayment.id
                ),
                remotePayment = remotePayment
            )
            persistence.update(bound)
            // The cached confirmed result is no longer needed once the binding is persisted.
            state.confirmedRemoteResults.remove(attemptId)
            true
        }
    }

    // Normalization and reconciliation run first, so abandoned or already committed attempts do
    // not count as recoverable.
    internal fun hasCreationToRecover(shopId: Long, orderId: Long): Boolean =
        withOrderLock(shopId, orderId) {
            normalizeAbandonedAttempts(shopId, orderId)
            reconcileCommittedPayments(shopId, orderId)
            persistence.loadPending(shopId, orderId).any { it.intent.state !in TERMINAL_STATES }
        }

    /**
     * 持锁调用；没有进行中 HTTP、也没有已确认远端身份的本地尝试转为 CANCELED。
     */
    private fun normalizeAbandonedAttempts(shopId: Long, orderId: Long) {
        // A PREPARED record is abandoned when its operation is not executing; a REQUESTING record
        // only when no HTTP call is in flight, no confirmed result is cached and no remote id was
        // stored.
        val abandoned = persistence.loadPending(shopId, orderId).filter { record ->
            when (record.intent.state) {
                PaymentCreationIntentState.PREPARED ->
                    record.operation.operationId !in state.activeOperations
                PaymentCreationIntentState.REQUESTING ->
                    record.intent.attemptId !in state.activeHttpAttempts &&
                        !state.confirmedRemoteResults.containsKey(record.intent.attemptId) &&
                        record.intent.remotePaymentId == null
                else -> false
            }
        }
        // Each cancellation records CLIENT_REQUEST_FAILED with an evidence string built from the
        // attempt id, so the hold can be cleared later.
        val updates = abandoned.map { record ->
            transition(
                current = record,
                requested = record.intent.copy(state = PaymentCreationIntentState.CANCELED),
                riskHoldClearance = PaymentCreationRiskHoldClearance(
                    clientRequestId = record.intent.attemptId,
                    reason = PaymentCreationRiskHoldClearReason.CLIENT_REQUEST_FAILED,
                    evidenceReference = "abandoned-client-attempt:${record.intent.attemptId}"
                )
            )
        }
        if (updates.isNotEmpty()) persistence.updateAll(updates)
    }

    // Closes bound attempts whose payment is already terminal locally. Example: a REMOTE_BOUND
    // record for payment 42 with statuses {42: PAID} becomes SUCCEEDED with a
    // LOCAL_PAYMENT_COMMITTED clearance.
    private fun reconcileCommittedPayments(shopId: Long, orderId: Long) {
        val candidates = persistence.loadPending(shopId, orderId).filter { record ->
            record.intent.remotePaymentId != null &&
                (record.intent.state == PaymentCreationIntentState.REMOTE_BOUND || record.intent.state in TERMINAL_STATES)
        }
        val remotePaymentIds = candidates.mapNotNull { it.intent.remotePaymentId }.distinct()
        // Skips the status lookup when no candidate has a remote id; the default lookup returns an
        // empty map, which changes nothing.
        if (remotePaymentIds.isEmpty()) return
        val statuses = locallyCommittedPaymentStates(
            shopId,
            orderId,
            remotePaymentIds
        )
        val updates = candidates.mapNotNull { record ->
            val paymentId = record.intent.remotePaymentId
            val status = paymentId?.let(statuses::get)
            // Records whose payment status is missing or not terminal are left unchanged.
            if (status == null || !status.isTerminal) return@mapNotNull null
            transition(
                current = record,
                requested = record.intent.copy(
                    state = if (record.intent.state == PaymentCreationIntentState.REMOTE_BOUND) {
                        // Terminal records keep their state but still get the
                        // LOCAL_PAYMENT_COMMITTED clearance in place of any earlier one.
                        requireNotNull(status).toIntentTerminalState()
                    } else {
                        record.intent.state
                    }
                ),
                riskHoldClearance = PaymentCreationRiskHoldClearance(
                    clientRequestId = record.intent.attemptId,
                    reason = PaymentCreationRiskHoldClearReason.LOCAL_PAYMENT_COMMITTED,
                    remotePaymentId = requireNotNull(paymentId)
                )
            )
        }
        if (updates.isNotEmpty()) persistence.updateAll(updates)
    }

    // Must be called with the order lock held. A missing active record, or one that is EXPIRED or
    // CANCELED, is replaced by a new PREPARED attempt after the pending checks pass.
    private fun startLocked(operation: PaymentCreationOperation): StartResult {
        val current = persistence.loadActive(operation.operationId)
            .takeUnless { it?.intent?.state in RETRYABLE_TERMINAL_STATES }
            ?: run {
                validatePendingBeforeNewAttempt(operation)
                newAttemptId().also {
                    // The generated attempt id must be non-blank with no surrounding whitespace,
                    // since it is sent to the remote service as the request id.
                    require(it.isNotBlank() && it == it.trim()) { "支付创建 attemptId 无效" }
                }.let { attemptId ->
                    PaymentCreationAttemptRecord(
                        operation = operation,
                        intent = PaymentCreationIntent(
                            attemptId = attemptId,
                            shopId = operation.shopId,
                            orderId = operation.orderId,
                            orderRevision = operation.orderRevision,
                            amount = operation.amount,
                            state = PaymentCreationIntentState.PREPARED
                        )
                    ).also(persistence::insertPrepared)
                }
            }
        // The stored operation must equal the incoming one, so one operationId cannot be reused
        // for different request contents.
        require(current.operation == operation) { "支付创建操作指纹记录损坏" }
        return when (current.intent.state) {
            PaymentCreationIntentState.PREPARED -> {
                // The hold must be ACTIVE before REQUESTING is persisted, so no remote call
                // happens without a published hold.
                if (current.riskHoldStatus != PaymentCreationRiskHoldStatus.ACTIVE) {
                    StartResult.AcquireRiskHold(current)
                } else {
                    val requesting = transition(current, current.intent.copy(state = PaymentCreationIntentState.REQUESTING))
                    persistence.update(requesting)
                    // 标记 HTTP 进行中，避免被当作放弃的尝试取消。
                    state.activeHttpAttempts.add(requesting.intent.attemptId)
                    StartResult.InvokeRemote(requesting)
                }
            }
            // A REQUESTING record can only be resumed from a result cached in this state object;
            // otherwise a call may still be running, so the start is refused.
            PaymentCreationIntentState.REQUESTING -> {
                val confirmed = state.confirmedRemoteResults[current.intent.attemptId]
                    ?: throw PaymentCreationIntentConflictException(operation.orderId)
                StartResult.Resume(bindRemote(operation, current.intent.attemptId, confirmed))
            }
            PaymentCreationIntentState.REMOTE_BOUND,
            PaymentCreationIntentState.SUCCEEDED -> StartResult.Resume(current)
            // takeUnless above replaces records in these states with a new PREPARED attempt, so
            // this branch only signals an inconsistent record.
            PaymentCreationIntentState.EXPIRED,
            PaymentCreationIntentState.CANCELED -> error("已取消支付意图未生成新尝试")
        }
    }

    /**
     * 新尝试前校验同一订单没有未终态的创建意图；QRIS 替换要求被替换支付已取消或过期。
     */
    private fun validatePendingBeforeNewAttempt(operation: PaymentCreationOperation) {
        // Only non-terminal intents of the same order block a new attempt.
        val pending = persistence.loadPending(operation.shopId, operation.orderId)
            .filter { it.intent.state !in TERMINAL_STATES }
        when (operation.purpose) {
            PaymentCreationPurpose.ORDER_CHECKOUT -> {
                if (pending.isNotEmpty()) throw PaymentCreationIntentConflictException(operation.orderId)
            }
            PaymentCreationPurpose.QRIS_REPLACEMENT -> {
                // QRIS replacement requires replacesPaymentId; a null value throws before any
                // check of the old record.
                val replacesPaymentId = requireNotNull(operation.replacesPaymentId)
                val oldRecord = persistence.loadByRemotePayment(operation.shopId, replacesPaymentId)
                if (
                    oldRecord == null ||
                    oldRecord.intent.orderId != operation.orderId ||
                    oldRecord.intent.state !in setOf(
                        PaymentCreationIntentState.CANCELED,
                        PaymentCreationIntentState.EXPIRED
                    ) ||
                    pending.isNotEmpty()
                ) throw PaymentCreationIntentConflictException(operation.orderId)
            }
            PaymentCreationPurpose.MEMBER_RECHARGE ->
                error("会员充值不得进入订单支付创建意图协调器")
        }
    }

    // Reloads the active record under the lock and rejects a changed attemptId, so a late response
    // cannot bind to a newer attempt.
    private fun bindRemote(
        operation: PaymentCreationOperation,
        attemptId: String,
        remotePayment: RemotePaymentResult
    ): PaymentCreationAttemptRecord {
        return withOrderLock(operation.shopId, operation.orderId) {
            val current = persistence.loadActive(operation.operationId)
                ?: error("支付创建意图丢失")
            require(current.intent.attemptId == attemptId) { "支付创建 attemptId 已变化" }
            val bound = transition(
                current = current,
                requested = current.intent.copy(
                    state = PaymentCreationIntentState.REMOTE_BOUND,
                    remotePaymentId = requireNotNull(remotePayment.id)
                ),
                remotePayment = remotePayment
            )
            persistence.update(bound)
            // The cache entry is removed only after the update is persisted, so a failed write
            // leaves the REQUESTING record resumable.
            state.confirmedRemoteResults.remove(attemptId)
            bound
        }
    }

    // Cancels the intent only when it is still the same attempt in PREPARED or REQUESTING;
    // otherwise it returns null and nothing changes.
    private fun markRemoteRejected(
        operation: PaymentCreationOperation,
        attemptId: String,
        throwable: Throwable
    ): PaymentCreationAttemptRecord? = withOrderLock(operation.shopId, operation.orderId) {
        val current = persistence.loadActive(operation.operationId) ?: return@withOrderLock null
        if (
            current.intent.attemptId != attemptId ||
            current.intent.state !in setOf(
                PaymentCreationIntentState.PREPARED,
                PaymentCreationIntentState.REQUESTING
            )
        ) return@withOrderLock null
        // Definitive rejections are recorded as REMOTE_REQUEST_REJECTED; any other failure counts
        // as CLIENT_REQUEST_FAILED.
        val reason = if (throwable.isDefinitivePaymentCreationRejection()) {
            PaymentCreationRiskHoldClearReason.REMOTE_REQUEST_REJECTED
        } else PaymentCreationRiskHoldClearReason.CLIENT_REQUEST_FAILED
        // The evidence reference is a fingerprint over the reason, the request fingerprint, the
        // attempt id and the error message.
        val clearance = PaymentCreationRiskHoldClearance(
            clientRequestId = attemptId,
            reason = reason,
            evidenceReference = PaymentCreationIntentCoordinator.requestFingerprint(
                reason.name, operation.requestFingerprint, attemptId, throwable.message
            )
        )
        val canceled = transition(
            current = current,
            requested = current.intent.copy(state = PaymentCreationIntentState.CANCELED),
            riskHoldClearance = clearance
        )
        persistence.update(canceled)
        canceled
    }

    private suspend fun markTerminal(
        shopId: Long,
        paymentId: Long,
        terminalState: PaymentCreationIntentState,
        clearReason: PaymentCreationRiskHoldClearReason,
        evidenceReference: String?,
        expectedOrderId: Long?
    ): Boolean {
        require(shopId > 0) { "支付终态缺少有效店铺 ID" }
        require(paymentId > 0) { "支付终态缺少有效支付 ID" }
        // The first, unlocked read only finds the order needed for the lock; the record is read
        // again under that lock.
        val snapshot = persistence.loadByRemotePayment(shopId, paymentId) ?: return false
        // 在取订单锁之前校验期望订单。
        expectedOrderId?.let { expected ->
            require(snapshot.intent.orderId == expected) {
                "支付终态订单不匹配 shopId=$shopId paymentId=$paymentId expectedOrderId=$expected actualOrderId=${snapshot.intent.orderId}"
            }
        }
        val transitioned = withOrderLock(snapshot.intent.shopId, snapshot.intent.orderId) {
            val current = persistence.loadByRemotePayment(shopId, paymentId)
                ?: return@withOrderLock null
            val clearance = PaymentCreationRiskHoldClearance(
                clientRequestId = current.intent.attemptId,
                reason = clearReason,
                remotePaymentId = paymentId,
                evidenceReference = evidenceReference
            )
            // Calls the state machine directly instead of transition so that a refused move
            // returns false rather than throwing.
            val nextIntent = PaymentCreationIntentStateMachine.transition(
                current.intent,
                current.intent.copy(state = terminalState)
            )
            if (!nextIntent.accepted) return@withOrderLock null
            val updated = current.copy(
                intent = nextIntent.intent,
                riskHoldClearance = clearance
            )
            // 终态未变且清理证据相同时无需写入。
            if (!nextIntent.changed && current.riskHoldClearance == clearance) {
                return@withOrderLock updated
            }
            persistence.update(updated)
            updated
        } ?: return false
        return releaseTerminalRiskHold(transitioned)
    }

    /**
     * 先发布风险锁，确认后再把持久状态标为 ACTIVE。
     */
    private suspend fun ensureRiskHoldActive(requested: PaymentCreationAttemptRecord) {
        val hold = requested.toRiskHold(PaymentCreationRiskHoldPhase.CREATION_RESERVED)
        // A refused or failed upsert ends execution with
        // PaymentCreationRiskHoldUnavailableException, and the record stays PREPARED for execute's
        // cleanup.
        if (!upsertRiskHold(hold)) {
            throw PaymentCreationRiskHoldUnavailableException(requested.intent.orderId)
        }
        withOrderLock(requested.intent.shopId, requested.intent.orderId) {
            val current = persistence.loadActive(requested.operation.operationId)
                ?: error("支付创建意图丢失")
            // The acknowledgement applies only to the attempt it was published for; a replaced
            // attempt makes this throw.
            require(current.intent.attemptId == requested.intent.attemptId) {
                "支付风险锁 ACK 对应的 attemptId 已变化"
            }
            if (current.riskHoldStatus == PaymentCreationRiskHoldStatus.ACTIVE) return@withOrderLock current
            current.copy(riskHoldStatus = PaymentCreationRiskHoldStatus.ACTIVE)
                .also(persistence::update)
        }
    }

    /**
     * 风险锁仍为 ACTIVE 时按记录的清理证据解除，确认后标记 RELEASED。
     */
    private suspend fun releaseTerminalRiskHold(record: PaymentCreationAttemptRecord): Boolean {
        // A hold that is not ACTIVE needs no clearing and counts as released.
        if (record.riskHoldStatus != PaymentCreationRiskHoldStatus.ACTIVE) return true
        // Without a recorded clearance there is nothing to send, so the release is reported as
        // unconfirmed.
        val clearance = record.riskHoldClearance ?: return false
        if (
            !clearRiskHold(record.intent.shopId, record.intent.orderId, clearance)
        ) return false
        return markRiskHoldReleasedAfterClear(record)
    }

    private fun markRiskHoldReleasedAfterClear(record: PaymentCreationAttemptRecord): Boolean =
        withOrderLock(record.intent.shopId, record.intent.orderId) {
            // Finds the record through its active operation if the attempt id still matches,
            // otherwise through its remote payment id.
            val current = persistence.loadActive(record.operation.operationId)
                ?.takeIf { it.intent.attemptId == record.intent.attemptId }
                ?: persistence.loadByRemotePayment(record.intent.shopId, record.intent.remotePaymentId ?: -1)
            // Only terminal records are marked RELEASED; one already released returns true without
            // writing.
            if (current == null || current.intent.state !in TERMINAL_STATES) return@withOrderLock false
            if (current.riskHoldStatus == PaymentCreationRiskHoldStatus.RELEASED) return@withOrderLock true
            current.copy(riskHoldStatus = PaymentCreationRiskHoldStatus.RELEASED)
                .also { updated ->
                    persistence.update(updated)
                    // After release, a record that canDiscardRejectedAttempt allows is removed
                    // from persistence by its operation and attempt ids.
                    if (updated.canDiscardRejectedAttempt()) {
                        persistence.discardRejected(
                            updated.operation.operationId,
                            updated.intent.attemptId
                        )
                    }
                }
            true
        }

    // Every intent change goes through the state machine; a refused move throws
    // IllegalStateException with the conflict reason, and by default the remote payment and
    // clearance are kept.
    private fun transition(
        current: PaymentCreationAttemptRecord,
        requested: PaymentCreationIntent,
        remotePayment: RemotePaymentResult? = current.remotePayment,
        riskHoldClearance: PaymentCreationRiskHoldClearance? = current.riskHoldClearance
    ): PaymentCreationAttemptRecord {
        val decision = PaymentCreationIntentStateMachine.transition(current.intent, requested)
        check(decision.accepted) { "支付创建状态迁移冲突：${decision.conflictReason}" }
        return current.copy(
            intent = decision.intent,
            remotePayment = remotePayment,
            riskHoldClearance = riskHoldClearance
        )
    }

    /**
     * 远端响应必须带有效支付 ID，且店铺、订单、金额与请求一致。
     */
    private fun validateRemotePayment(
        operation: PaymentCreationOperation,
        remotePayment: RemotePaymentResult
    ) {
        val paymentId = remotePayment.id
        // A missing or non-positive id raises the identity exception rather than a plain argument
        // error.
        if (paymentId == null || paymentId <= 0L) {
            throw PaymentCreationRemoteIdentityException(operation.orderId)
        }
        require(remotePayment.shopId == operation.shopId) {
            "远端支付店铺不匹配：expected=${operation.shopId}, actual=${remotePayment.shopId}"
        }
        val responseOrderId = remotePayment.orderId
        // A null order id or amount in the response is accepted; only values that are present must
        // match. Amounts are compared with compareTo, not equals.
        require(responseOrderId == null || responseOrderId == operation.orderId) {
            "远端支付订单不匹配：expected=${operation.orderId}, actual=$responseOrderId"
        }
        val responseAmount = remotePayment.totalAmount
        require(responseAmount == null || responseAmount.compareTo(operation.amount) == 0) {
            "远端支付金额与冻结请求不匹配"
        }
    }

    // Only called by reconciliation after the isTerminal filter; PAID maps to SUCCEEDED, CANCEL
    // and REFUND to CANCELED.
    private fun PayStatus.toIntentTerminalState(): PaymentCreationIntentState =
        when (this) {
            PayStatus.PAID -> PaymentCreationIntentState.SUCCEEDED
            PayStatus.CANCEL,
            PayStatus.REFUND -> PaymentCreationIntentState.CANCELED
            PayStatus.UNPAID -> error("未支付记录不能收口支付创建意图")
        }

    // Builds the hold from the persisted intent and operation; remotePaymentId stays null for the
    // CREATION_RESERVED phase.
    private fun PaymentCreationAttemptRecord.toRiskHold(
        phase: PaymentCreationRiskHoldPhase,
        remotePaymentId: Long? = null
    ) = PaymentCreationRiskHold(
        shopId = intent.shopId,
        orderId = intent.orderId,
        clientRequestId = intent.attemptId,
        orderRevision = intent.orderRevision,
        amount = intent.amount,
        source = operation.source,
        purpose = operation.purpose,
        requestFingerprint = operation.requestFingerprint,
        phase = phase,
        remotePaymentId = remotePaymentId
    )

    // Every persisted read and write is serialized per (shopId, orderId) through the shared gate;
    // the block does not suspend, so suspending calls happen outside it.
    private fun <T> withOrderLock(shopId: Long, orderId: Long, block: () -> T): T =
        state.orderGate.runExclusive(shopId to orderId, block)

    private companion object {
        val TERMINAL_STATES = setOf(
            PaymentCreationIntentState.SUCCEEDED,
            PaymentCreationIntentState.EXPIRED,
            PaymentCreationIntentState.CANCELED
        )
        // 可以开始新尝试的终态。
        val RETRYABLE_TERMINAL_STATES = setOf(
            PaymentCreationIntentState.EXPIRED,
            PaymentCreationIntentState.CANCELED
        )
    }
}
