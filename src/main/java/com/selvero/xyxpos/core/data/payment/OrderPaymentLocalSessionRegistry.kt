/*
 * Keeps one local payment session per shop and order in persistent storage and moves it from
 * ACQUIRED to COMMITTING to CONSUMED, or deletes it. Every storage step for a key runs inside the
 * keyed gate. Each step reloads the latest snapshot and writes through compare-and-set against the
 * exact snapshot it read. Because next() bumps the version, a caller holding an older snapshot
 * fails instead of overwriting newer state. The usual order is reserveOrReuse, then optionally
 * bindRemotePayment, then beginDurablyAuthorizedCommit. After that comes
 * markConsumedAfterAuthoritativeCommit, or resumeCommitAuthorization and
 * reconcileCommittingPayment after a restart, and finally a release or remove.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderPaymentCommitFactOrigin
import com.selvero.xyxpos.core.data.order.OrderPaymentCommitInput
import com.selvero.xyxpos.core.data.order.OrderPaymentCreationRiskBinding
import com.selvero.xyxpos.core.data.order.PendingOrderPayment
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.util.KeyedBlockingOperationGate
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * Every read and write goes through the injected persistence's load and compareAndSet; the default
 * is the Room-backed object.
 */
class OrderPaymentLocalSessionRegistry(
    private val persistence: OrderPaymentLocalSessionPersistence = RoomOrderPaymentLocalSessionPersistence,
) {
    /**
     * Keyed by shop and order, so each public method runs its storage reads and writes for one
     * order inside runExclusive on that pair.
     */
    private val operations = KeyedBlockingOperationGate<SessionKey>()
    /**
     * Records the session this instance reserved or reused for each key, together with the
     * database and token used. restoredUnboundSession relies on it to tell its own session from
     * one found in storage. Entries are dropped when the stored row is missing or removed.
     */
    private val ownedSessions = ConcurrentHashMap<SessionKey, OwnedSession>()

    /**
     * Returns the stored session with the flag false when it is ACQUIRED for an equal request.
     * Otherwise it inserts a new ACQUIRED snapshot at version 1 under the candidate ID, with the
     * flag true. A stored session in another phase or for a different request makes the call throw
     * OrderPaymentSessionOccupiedException.
     */
    fun reserveOrReuse(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        shopId: Long,
        orderId: Long,
        candidateSessionId: String,
        paymentRequest: OrderPaymentSessionRequest,
    ): OrderPaymentLocalSessionReservation {
        return operations.runExclusive(SessionKey(shopId, orderId)) {
            requireScope(token, shopId, orderId)
            // The candidate ID is checked before any storage access, so a blank ID never reaches
            // the insert.
            require(candidateSessionId.isNotBlank()) { "支付会话 ID 不能为空" }
            val key = SessionKey(shopId, orderId)
            // reuse throws for a COMMITTING or CONSUMED session, so such a session blocks any new
            // reservation for the order.
            loadLatest(database, token, key)?.let { existing ->
                return@runExclusive reuse(existing, paymentRequest).also {
                    ownedSessions[key] = OwnedSession(database, token, it.sessionId)
                }
            }
            val candidate = OrderPaymentLocalSessionSnapshot(
                shopId = shopId,
                orderId = orderId,
                sessionId = candidateSessionId,
                phase = OrderPaymentLocalSessionPhase.ACQUIRED,
                version = 1L,
                paymentRequest = paymentRequest,
            )
            // Expecting null makes this an insert-only write; it fails if a row already exists,
            // for example one written by a writer outside this gate since the load above.
            if (persistence.compareAndSet(database, token, shopId, orderId, null, candidate)) {
                ownedSessions[key] = OwnedSession(database, token, candidateSessionId)
                return@runExclusive OrderPaymentLocalSessionReservation(candidateSessionId, true)
            }
            // After a lost insert, the row that won is re-read and reused if it matches. If that
            // row has disappeared again, persisted is null and the call falls through to the
            // occupied exception.
            val persisted = loadLatest(database, token, key)?.let { reuse(it, paymentRequest) }
            if (persisted != null) {
                ownedSessions[key] = OwnedSession(database, token, persisted.sessionId)
                return@runExclusive persisted
            }
            throw OrderPaymentSessionOccupiedException()
        }
    }

    /**
     * Returns the stored ACQUIRED session with no bound payment only when this instance does not
     * own it under the same token. For example, stored "s1" and owned "s1" gives null, while an
     * owned entry for another token, or none at all, returns the snapshot.
     */
    fun restoredUnboundSession(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        shopId: Long,
        orderId: Long,
    ): OrderPaymentLocalSessionSnapshot? {
        return operations.runExclusive(SessionKey(shopId, orderId)) {
            requireScope(token, shopId, orderId)
            val key = SessionKey(shopId, orderId)
            val latest = loadLatest(database, token, key)
                ?.takeIf { it.phase == OrderPaymentLocalSessionPhase.ACQUIRED && it.commitPaymentId == null }
            val owned = ownedSessions[key]
                ?.takeIf { it.token == token }
                ?.sessionId
            latest?.takeIf { it.sessionId != owned }
        }
    }

    /**
     * The ACQUIRED snapshot is read under the gate, then the lease is renewed outside it, then the
     * snapshot is swapped to COMMITTING. The new snapshot carries the payment ID and the full
     * commit input. It throws occupied when no ACQUIRED session exists or when the snapshot
     * changed in between.
     */
    suspend fun beginDurablyAuthorizedCommit(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        shopId: Long,
        orderId: Long,
        commandId: String,
        pendingPayment: PendingOrderPayment,
        factOrigin: OrderPaymentCommitFactOrigin,
        creationRiskBinding: OrderPaymentCreationRiskBinding?,
        finalizeSettlement: Boolean,
        requireTableClear: Boolean,
        renewLease: suspend (String, OrderPaymentSessionRequest) -> OrderPaymentSessionAcquireResult,
    ): OrderPaymentLocalCommitAuthorization {
        requireScope(token, shopId, orderId)
        // The payment must belong to this order and have a positive ID before any storage is read.
        require(pendingPayment.orderId == orderId && pendingPayment.paymentId > 0L) {
            "支付提交缺少有效订单或支付 ID"
        }
        val key = SessionKey(shopId, orderId)
        val current = operations.runExclusive(key) {
            loadLatest(database, token, key)
                ?.takeIf { it.phase == OrderPaymentLocalSessionPhase.ACQUIRED }
        } ?: throw OrderPaymentSessionOccupiedException()
        // The lease renewal suspends, so it runs outside the gate; whatever changes meanwhile is
        // caught by the recheck below.
        authorizePaymentCommitLease(factOrigin) {
            renewLease(current.sessionId, current.paymentRequest)
        }
        val currentCommitPaymentId = current.commitPaymentId
        // A payment bound earlier by bindRemotePayment must be the one being committed. A null
        // binding accepts any payment.
        require(currentCommitPaymentId == null || currentCommitPaymentId == pendingPayment.paymentId) {
            "支付会话提交支付 ID 已变化"
        }
        val commitInput = OrderPaymentCommitInput(
            commandId = commandId,
            sessionId = current.sessionId,
            paymentRequest = current.paymentRequest,
            factOrigin = factOrigin,
            creationRiskBinding = creationRiskBinding,
            payment = pendingPayment,
            finalizeSettlement = finalizeSettlement,
            requireTableClear = requireTableClear,
        )
        val next = current.next(
            requestedPhase = OrderPaymentLocalSessionPhase.COMMITTING,
            commitPaymentId = pendingPayment.paymentId,
            paymentCommitInput = commitInput,
        )
        // Both the equality check and the compare-and-set must pass. A release, a rebind or
        // another commit during renewal raises the version or removes the row, so this yields
        // false and throws.
        val committed = operations.runExclusive(key) {
            loadLatest(database, token, key) == current &&
                persistence.compareAndSet(database, token, shopId, orderId, current, next)
        }
        if (!committed) throw OrderPaymentSessionOccupiedException()
        return OrderPaymentLocalCommitAuthorization(
            shopId = shopId,
            orderId = orderId,
            sessionId = current.sessionId,
            paymentId = pendingPayment.paymentId,
            paymentRequest = current.paymentRequest,
            paymentCommitInput = commitInput,
        )
    }

    /**
     * Rebuilds the authorization from a persisted COMMITTING snapshot, so a commit started before
     * a restart can continue. It returns null when the session is absent, in another phase, or has
     * no stored commit input.
     */
    fun resumeCommitAuthorization(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        shopId: Long,
        orderId: Long,
    ): OrderPaymentLocalCommitAuthorization? {
        return operations.runExclusive(SessionKey(shopId, orderId)) {
            requireScope(token, shopId, orderId)
            val current = loadLatest(database, token, SessionKey(shopId, orderId))
                ?.takeIf { it.phase == OrderPaymentLocalSessionPhase.COMMITTING }
                ?: return@runExclusive null
            val commitInput = current.paymentCommitInput ?: return@runExclusive null
            OrderPaymentLocalCommitAuthorization(
                shopId = shopId,
                orderId = orderId,
                sessionId = current.sessionId,
                paymentId = requireNotNull(current.commitPaymentId),
                paymentRequest = current.paymentRequest,
                paymentCommitInput = commitInput,
            )
        }
    }

    /**
     * Moves a consumed snapshot back to committing, but only while it is still the latest persisted state.
     */
    fun reopenUnconfirmedConsumedPayment(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        expected: OrderPaymentLocalSessionSnapshot,
    ): Boolean {
        return operations.runExclusive(SessionKey(expected.shopId, expected.orderId)) {
            // Only a CONSUMED snapshot can be reopened. next() keeps its payment ID and commit
            // input and raises the version by one.
            if (expected.phase != OrderPaymentLocalSessionPhase.CONSUMED) return@runExclusive false
            val key = SessionKey(expected.shopId, expected.orderId)
            val current = loadLatest(database, token, key)
            if (current != expected) return@runExclusive false
            persistence.compareAndSet(
                database = database,
                token = token,
                shopId = key.shopId,
                orderId = key.orderId,
                expected = expected,
                requested = expected.next(OrderPaymentLocalSessionPhase.COMMITTING),
            )
        }
    }

    /**
     * For a COMMITTING session, lookupFact is asked about its payment outside the gate. A
     * committed result moves the session to CONSUMED, or gives UNRESOLVED if the snapshot changed
     * meanwhile. A not-committed result leaves the session COMMITTING, and an identity conflict
     * gives UNRESOLVED. With no committing session it returns NO_PENDING_COMMIT without calling
     * lookupFact.
     */
    fun reconcileCommittingPayment(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        shopId: Long,
        orderId: Long,
        lookupFact: (Long) -> OrderPaymentLocalCommitFact,
    ): OrderPaymentLocalSessionReconcileResult {
        requireScope(token, shopId, orderId)
        val key = SessionKey(shopId, orderId)
        val current = operations.runExclusive(key) {
            loadLatest(database, token, key)
                ?.takeIf { it.phase == OrderPaymentLocalSessionPhase.COMMITTING }
        } ?: return OrderPaymentLocalSessionReconcileResult.NO_PENDING_COMMIT
        // A COMMITTING snapshot written by beginDurablyAuthorizedCommit always has a payment ID;
        // requireNotNull throws if one does not.
        val paymentId = requireNotNull(current.commitPaymentId)
        return when (lookupFact(paymentId)) {
            OrderPaymentLocalCommitFact.MATCHING_PAYMENT_COMMITTED -> {
                val reconciled = operations.runExclusive(key) {
                    loadLatest(database, token, key) == current &&
                        persistence.compareAndSet(
                            database = database,
                            token = token,
                            shopId = key.shopId,
                            orderId = key.orderId,
                            expected = current,
                            requested = current.next(OrderPaymentLocalSessionPhase.CONSUMED),
                        )
                }
                if (reconciled) {
                    OrderPaymentLocalSessionReconcileResult.PAYMENT_COMMITTED
                } else {
                    OrderPaymentLocalSessionReconcileResult.UNRESOLVED
                }
            }
            OrderPaymentLocalCommitFact.MATCHING_PAYMENT_NOT_COMMITTED ->
                OrderPaymentLocalSessionReconcileResult.PAYMENT_NOT_COMMITTED
            OrderPaymentLocalCommitFact.IDENTITY_CONFLICT ->
                OrderPaymentLocalSessionReconcileResult.UNRESOLVED
        }
    }

    /**
     * Returns true after moving the matching COMMITTING snapshot to CONSUMED, or when it is
     * already CONSUMED with the same payment and commit input, so repeated calls succeed. A
     * missing row or any other state gives false.
     */
    fun markConsumedAfterAuthoritativeCommit(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        authorization: OrderPaymentLocalCommitAuthorization,
        onFailure: (Exception) -> Unit,
    ): Boolean {
        return operations.runExclusive(SessionKey(authorization.shopId, authorization.orderId)) {
            val key = SessionKey(authorization.shopId, authorization.orderId)
            try {
                requireScope(token, authorization.shopId, authorization.orderId)
                val current = loadLatest(database, token, key) ?: return@runExclusive false
                if (
                    current.sessionId == authorization.sessionId &&
                    current.phase == OrderPaymentLocalSessionPhase.COMMITTING &&
                    current.commitPaymentId == authorization.paymentId &&
                    current.paymentCommitInput == authorization.paymentCommitInput
                ) {
                    return@runExclusive persistence.compareAndSet(
                        database = database,
                        token = token,
                        shopId = key.shopId,
                        orderId = key.orderId,
                        expected = current,
                        requested = current.next(OrderPaymentLocalSessionPhase.CONSUMED),
                    )
                }
                // This already-consumed branch does not compare the session ID, only the payment
                // ID and commit input.
                current.phase == OrderPaymentLocalSessionPhase.CONSUMED &&
                    current.commitPaymentId == authorization.paymentId &&
                    current.paymentCommitInput == authorization.paymentCommitInput
            } catch (cancellation: CancellationException) {
                // Cancellation is rethrown ahead of the general catch so it is not reported
                // through onFailure as an ordinary failure.
                throw cancellation
            } catch (failure: Exception) {
                // Report the failure to the caller instead of propagating it.
                onFailure(failure)
                // Scope errors, storage errors and failed checks all end here as false after
                // onFailure has seen them.
                false
            }
        }
    }

    fun sessionIdForRelease(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        shopId: Long,
        orderId: Long,
        expectedPaymentId: Long? = null,
        onlyAcquired: Boolean = false,
        expectedSessionId: String? = null,
    ): String? {
        // Applies the same filters as snapshotForRelease and returns only the session ID.
        return snapshotForRelease(database, token, shopId, orderId, expectedPaymentId, onlyAcquired, expectedSessionId)?.sessionId
    }

    /**
     * Each filter that is set must match or the result is null. For example, expectedPaymentId 7
     * against a stored commitPaymentId of null gives null, and onlyAcquired rejects COMMITTING and
     * CONSUMED.
     */
    fun snapshotForRelease(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        shopId: Long,
        orderId: Long,
        expectedPaymentId: Long? = null,
        onlyAcquired: Boolean = false,
        expectedSessionId: String? = null,
    ): OrderPaymentLocalSessionSnapshot? {
        return operations.runExclusive(SessionKey(shopId, orderId)) {
            requireScope(token, shopId, orderId)
            require(expectedPaymentId == null || expectedPaymentId > 0L)
            loadLatest(database, token, SessionKey(shopId, orderId))
                ?.takeIf { expectedPaymentId == null || it.commitPaymentId == expectedPaymentId }
                ?.takeIf { !onlyAcquired || it.phase == OrderPaymentLocalSessionPhase.ACQUIRED }
                ?.takeIf { expectedSessionId == null || it.sessionId == expectedSessionId }
        }
    }

    /**
     * The compare-and-swap matches the whole expected snapshot, including its phase, so a stale
     * release cannot delete a session that has since changed.
     */
    fun removeReleasedSnapshot(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        expected: OrderPaymentLocalSessionSnapshot,
    ): Boolean {
        return operations.runExclusive(SessionKey(expected.shopId, expected.orderId)) {
            val key = SessionKey(expected.shopId, expected.orderId)
            val removed = persistence.compareAndSet(
                database = database,
                token = token,
                shopId = key.shopId,
                orderId = key.orderId,
                expected = expected,
                requested = null,
            )
            // The ownership entry is dropped only when the delete actually succeeded.
            if (removed) removeOwnedSession(database, token, key)
            removed
        }
    }

    fun snapshot(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        shopId: Long,
        orderId: Long,
    ): OrderPaymentLocalSessionSnapshot? {
        return operations.runExclusive(SessionKey(shopId, orderId)) {
            requireScope(token, shopId, orderId)
            loadLatest(database, token, SessionKey(shopId, orderId))
        }
    }

    /**
     * Records a remote payment ID on an ACQUIRED session without changing its phase. Only the
     * session ID and request must match for a call that binds the already stored ID, which returns
     * true. A new binding needs the exact expected snapshot in ACQUIRED.
     */
    fun bindRemotePayment(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        expected: OrderPaymentLocalSessionSnapshot,
        paymentId: Long,
        replacesPaymentId: Long?,
    ): Boolean {
        return operations.runExclusive(SessionKey(expected.shopId, expected.orderId)) {
            require(paymentId > 0L && (replacesPaymentId == null || replacesPaymentId > 0L))
            val key = SessionKey(expected.shopId, expected.orderId)
            val current = loadLatest(database, token, key)
                ?: return@runExclusive false
            if (current.sessionId != expected.sessionId || current.paymentRequest != expected.paymentRequest) {
                return@runExclusive false
            }
            // Binding the same ID again succeeds even if the version or phase moved on.
            if (current.commitPaymentId == paymentId) {
                return@runExclusive true
            }
            if (current != expected || current.phase != OrderPaymentLocalSessionPhase.ACQUIRED) {
                return@runExclusive false
            }
            // An existing binding can be replaced only when replacesPaymentId names it. For
            // example, stored 5 with paymentId 9 and replaces 5 rebinds, while replaces null
            // returns false.
            if (current.commitPaymentId != null && current.commitPaymentId != replacesPaymentId) {
                return@runExclusive false
            }
            persistence.compareAndSet(
                database = database,
                token = token,
                shopId = key.shopId,
                orderId = key.orderId,
                expected = current,
                requested = current.next(
                    requestedPhase = OrderPaymentLocalSessionPhase.ACQUIRED,
                    commitPaymentId = paymentId,
                ),
            )
        }
    }

    /**
     * Returns the bound payment ID in any phase, including one merely planned by
     * bindRemotePayment.
     */
    fun plannedPaymentId(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        shopId: Long,
        orderId: Long,
    ): Long? {
        return operations.runExclusive(SessionKey(shopId, orderId)) {
            requireScope(token, shopId, orderId)
            loadLatest(database, token, SessionKey(shopId, orderId))?.commitPaymentId
        }
    }

    fun paymentRequest(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        shopId: Long,
        orderId: Long,
    ): OrderPaymentSessionRequest? {
        return operations.runExclusive(SessionKey(shopId, orderId)) {
            requireScope(token, shopId, orderId)
            loadLatest(database, token, SessionKey(shopId, orderId))?.paymentRequest
        }
    }

    fun committingPaymentId(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        shopId: Long,
        orderId: Long,
    ): Long? {
        return operations.runExclusive(SessionKey(shopId, orderId)) {
            requireScope(token, shopId, orderId)
            loadLatest(database, token, SessionKey(shopId, orderId))
                ?.takeIf { it.phase == OrderPaymentLocalSessionPhase.COMMITTING }
                ?.commitPaymentId
        }
    }

    fun consumedPaymentId(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        shopId: Long,
        orderId: Long,
    ): Long? {
        return operations.runExclusive(SessionKey(shopId, orderId)) {
            requireScope(token, shopId, orderId)
            loadLatest(database, token, SessionKey(shopId, orderId))
                ?.takeIf { it.phase == OrderPaymentLocalSessionPhase.CONSUMED }
                ?.commitPaymentId
        }
    }

    /**
     * Deletes by session ID in any phase; a different stored session ID returns false without
     * writing.
     */
    fun remove(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        shopId: Long,
        orderId: Long,
        expectedSessionId: String,
    ): Boolean {
        return operations.runExclusive(SessionKey(shopId, orderId)) {
            requireScope(token, shopId, orderId)
            val key = SessionKey(shopId, orderId)
            val current = loadLatest(database, token, key)
                ?.takeIf { it.sessionId == expectedSessionId }
                ?: return@runExclusive false
            val removed = persistence.compareAndSet(database, token, shopId, orderId, current, null)
            if (removed) removeOwnedSession(database, token, key)
            removed
        }
    }

    /**
     * Also prunes this key's ownership entry whenever storage has no row, so the map doesn't keep
     * a session that is gone.
     */
    private fun loadLatest(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        key: SessionKey,
    ): OrderPaymentLocalSessionSnapshot? {
        val snapshot = persistence.load(database, token, key.shopId, key.orderId)
        if (snapshot == null) removeOwnedSession(database, token, key)
        return snapshot
    }

    /**
     * The entry is removed only for the same database instance (reference equality) and an equal
     * token. The two-argument remove also leaves an entry alone if it was replaced after the
     * lookup.
     */
    private fun removeOwnedSession(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        key: SessionKey,
    ) {
        ownedSessions[key]
            ?.takeIf { it.database === database && it.token == token }
            ?.let { ownedSessions.remove(key, it) }
    }

    /**
     * Reuse is allowed only for an ACQUIRED session with an equal request. The reservation's false
     * flag tells the caller the candidate ID was not used.
     */
    private fun reuse(
        existing: OrderPaymentLocalSessionSnapshot,
        requested: OrderPaymentSessionRequest,
    ): OrderPaymentLocalSessionReservation {
        if (
            existing.phase != OrderPaymentLocalSessionPhase.ACQUIRED ||
            existing.paymentRequest != requested
        ) {
            throw OrderPaymentSessionOccupiedException()
        }
        return OrderPaymentLocalSessionReservation(existing.sessionId, false)
    }

    /**
     * Every transition adds one to the version, for example ACQUIRED v1 becomes COMMITTING v2. The
     * payment ID and commit input carry over unless they are passed in.
     */
    private fun OrderPaymentLocalSessionSnapshot.next(
        requestedPhase: OrderPaymentLocalSessionPhase,
        commitPaymentId: Long? = this.commitPaymentId,
        paymentCommitInput: OrderPaymentCommitInput? = this.paymentCommitInput,
    ): OrderPaymentLocalSessionSnapshot {
        return copy(
            phase = requestedPhase,
            version = version + 1,
            commitPaymentId = commitPaymentId,
            paymentCommitInput = paymentCommitInput,
        )
    }

    /**
     * Rejects non-positive IDs and a token for another shop with IllegalArgumentException before
     * any storage access.
     */
    private fun requireScope(token: ShopDataScopeToken, shopId: Long, orderId: Long) {
        require(shopId > 0L) { "支付会话缺少有效店铺 ID" }
        require(orderId > 0L) { "支付会话缺少有效订单 ID" }
        require(shopId == token.shopId) { "支付本机会话与原店铺绑定不匹配" }
        // Reject tokens whose shop scope has changed since they were issued.
        ShopDataScope.requireUnchanged(token)
    }

    /**
     * Data-class equality compares the database, token and session ID together.
     */
    private data class OwnedSession(
        val database: CoreRoomDatabase,
        val token: ShopDataScopeToken,
        val sessionId: String,
    )

    /**
     * Data class, so equal shop and order pairs map to the same gate entry and map slot.
     */
    private data class SessionKey(
        val shopId: Long,
        val orderId: Long,
    )
}
