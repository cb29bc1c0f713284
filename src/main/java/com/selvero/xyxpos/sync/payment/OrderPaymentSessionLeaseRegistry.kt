/*
 * Keeps a versioned state for each shop and order, holding the payment lease, an optional
 * payment-creation risk hold, the stored payment request, and the last release and hold-clear
 * receipts. Every public operation except the in-transaction commit passes its work to
 * operations.runExclusive under the order's key. The mutating operations load the current state,
 * decide from it and write a copy with the version raised by one through persistIfNewer. When that
 * write returns false, the caller gets a rejected decision with a reloaded state. Receipts let a
 * retried release or clear be answered as already applied once the lease or hold is gone. A hold
 * is created only under its holder's unexpired lease and can then move only from CREATION_RESERVED
 * to REMOTE_BOUND.
 */
package com.selvero.xyxpos.sync.payment

import com.selvero.xyxpos.core.data.order.OrderPaymentCommitInput
import com.selvero.xyxpos.core.data.payment.OrderPaymentCommitBindingPolicy
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionAcquireFailure
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionRequest
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHold
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldClearReason
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldClearance
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldPhase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.util.KeyedBlockingOperationGate

/**
 * Returns the next state version. Current must lie in 0 until Long.MAX_VALUE, so 0 gives 1 for a
 * first write, while a negative value or Long.MAX_VALUE throws instead of wrapping to a negative
 * version.
 */
internal fun nextPaymentSessionStateVersion(current: Long): Long {
    require(current in 0L until Long.MAX_VALUE) {
        "支付租约状态版本已耗尽或非法 current=$current"
    }
    return current + 1L
}

/**
 * Gives OCCUPIED only when a lease exists and expires strictly after nowMillis, and STATE_CHANGED
 * for a missing or expired lease. With expiresAtMillis 1000, now 999 gives OCCUPIED but now 1000
 * gives STATE_CHANGED.
 */
internal fun resolvePaymentSessionAcquireFailure(
    state: OrderPaymentSessionLeaseState,
    nowMillis: Long
): OrderPaymentSessionAcquireFailure = when {
    state.lease?.expiresAtMillis?.let { it > nowMillis } == true -> OrderPaymentSessionAcquireFailure.OCCUPIED
    else -> OrderPaymentSessionAcquireFailure.STATE_CHANGED
}

/**
 * A commit is bound when there is no lease or the lease belongs to sourceSn with the input's
 * sessionId. The binding policy must also accept the state's barrier projection at nowMillis, and
 * both checks must pass.
 */
internal fun paymentCommitBindingMatches(
    previous: OrderPaymentSessionLeaseState,
    sourceSn: String,
    input: OrderPaymentCommitInput,
    nowMillis: Long
): Boolean = (previous.lease == null || (previous.lease.holderSn == sourceSn && previous.lease.sessionId == input.sessionId)) &&
    OrderPaymentCommitBindingPolicy.matches(previous.toMutationBarrierProjection(), sourceSn, input, nowMillis)

/**
 * All expiry comparisons and stored timestamps in this class read the injected nowMillis clock.
 */
internal class OrderPaymentSessionLeaseRegistry(
    private val persistence: OrderPaymentSessionLeasePersistence,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    // One gate key per shop and order; every public operation except
    // consumePaymentCommitInCurrentTransaction hands its load, decision and write to runExclusive
    // with that key.
    private val operations = KeyedBlockingOperationGate<LeaseKey>()

    // Grants or renews the lease for sessionId and holderSn. An unexpired lease held by anyone
    // else, or held by this caller for a different request, blocks the claim, while an expired
    // lease is simply replaced. The argument checks run inside the gate block, but before anything
    // is read.
    fun claim(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        shopId: Long,
        orderId: Long,
        sessionId: String,
        holderSn: String,
        request: OrderPaymentSessionRequest,
        leaseDurationMillis: Long,
    ): OrderPaymentSessionClaimDecision = operations.runExclusive(LeaseKey(shopId, orderId)) {
        require(shopId > 0L) { "支付租约缺少有效店铺 ID" }
        require(orderId > 0L) { "支付租约缺少有效订单 ID" }
        require(sessionId.isNotBlank()) { "支付租约缺少会话 ID" }
        require(holderSn.isNotBlank()) { "支付租约缺少持有设备" }
        require(leaseDurationMillis > 0L) { "支付租约有效期必须大于零" }
        val key = LeaseKey(shopId, orderId)
        val currentTime = nowMillis()
        val currentState = loadState(database, token, key)
        // A lease whose expiry equals the current time already counts as expired.
        val activeLease = currentState?.lease?.takeIf { lease -> lease.expiresAtMillis > currentTime }
        val holdForThisSession = currentState?.riskHold?.takeIf { hold ->
            hold.sessionId == sessionId && hold.holderSn == holderSn
        }
        // False when no state exists, because a missing stored request never equals the given
        // request.
        val requestMatches = currentState?.paymentRequest == request
        if (activeLease != null &&
            (
                activeLease.sessionId != sessionId ||
                    activeLease.holderSn != holderSn ||
                    !requestMatches
                )
        ) {
            // activeLease is non-null here, so currentState is too and requireNotNull cannot fail.
            return@runExclusive OrderPaymentSessionClaimDecision(false, requireNotNull(currentState))
        }
        // A risk hold is kept only for the same holder, session and payment request.
        val retainedRiskHold = holdForThisSession?.takeIf { requestMatches }
        // Builds a fresh state instead of copying the current one. The version is the stored one
        // plus one, or 1 for a first claim, and expiry restarts from now: now 10_000 with duration
        // 30_000 expires at 40_000. The previous release receipt is dropped, as is any hold not
        // retained. When a hold is kept, the stored request is kept too, and it equals request
        // because requestMatches held.
        val nextState = OrderPaymentSessionLeaseState(
            shopId = shopId,
            orderId = orderId,
            version = nextPaymentSessionStateVersion(currentState?.version ?: 0L),
            updatedAtMillis = currentTime,
            lease = OrderPaymentSessionLease(
                shopId = shopId,
                orderId = orderId,
                sessionId = sessionId,
                holderSn = holderSn,
                expiresAtMillis = currentTime + leaseDurationMillis,
            ),
            riskHold = retainedRiskHold,
            lastReleaseReceipt = null,
            paymentRequest = if (retainedRiskHold == null) request else requireNotNull(currentState?.paymentRequest),
        )
        // On a refused write the stored state is reported instead; the error is reached only if
        // nothing can be loaded and nothing was read before.
        if (!persistence.persistIfNewer(database, token, nextState)) {
            return@runExclusive OrderPaymentSessionClaimDecision(
                granted = false,
                state = loadState(database, token, key)
                    ?: currentState
                    ?: error("支付租约持久化冲突后缺少当前状态"),
            )
        }
        OrderPaymentSessionClaimDecision(granted = true, state = nextState)
    }

    // Ends the lease for the matching holder and session, leaving any risk hold and payment
    // request in place. Lease expiry is not checked, so a holder can still release an expired
    // lease.
    fun release(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        shopId: Long,
        orderId: Long,
        sessionId: String,
        holderSn: String,
    ): OrderPaymentSessionReleaseDecision = operations.runExclusive(LeaseKey(shopId, orderId)) {
        val key = LeaseKey(shopId, orderId)
        val currentState = loadState(database, token, key)
            ?: return@runExclusive OrderPaymentSessionReleaseDecision(accepted = false, state = null, stateChanged = false)
        val currentLease = currentState.lease
        // With no lease, a retry is accepted without a write only when the last release receipt
        // names this session and holder; any other caller is rejected.
        if (currentLease == null) {
            val receipt = currentState.lastReleaseReceipt
            val applied = receipt != null &&
                receipt.sessionId == sessionId &&
                receipt.holderSn == holderSn
            return@runExclusive OrderPaymentSessionReleaseDecision(applied, currentState, stateChanged = false)
        }
        if (currentLease.sessionId != sessionId || currentLease.holderSn != holderSn) {
            return@runExclusive OrderPaymentSessionReleaseDecision(accepted = false, state = currentState, stateChanged = false)
        }
        val releaseTime = nowMillis()
        // The receipt recorded here is what lets a later identical release report accepted.
        val releasedState = currentState.copy(
            version = nextPaymentSessionStateVersion(currentState.version),
            updatedAtMillis = releaseTime,
            lease = null,
            lastReleaseReceipt = OrderPaymentSessionReleaseReceipt(
                sessionId = sessionId,
                holderSn = holderSn,
                releasedAtMillis = releaseTime,
            ),
        )
        val persisted = persistence.persistIfNewer(database, token, releasedState)
        // If the write is refused, the reloaded state is returned, or the state read at the start
        // when the reload finds nothing.
        val finalState = if (persisted) releasedState else {
            loadState(database, token, key) ?: currentState
        }
        OrderPaymentSessionReleaseDecision(accepted = persisted, state = finalState, stateChanged = persisted)
    }

    // Read-only. Returns the terminal session only when a lease and a risk hold both exist, the
    // hold is bound to paymentId, and the hold and lease name the same session and holder;
    // otherwise it returns null. Lease expiry is not checked.
    fun captureAuthoritativeTerminalSession(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        shopId: Long,
        orderId: Long,
        paymentId: Long,
    ): OrderPaymentTerminalSession? = operations.runExclusive(LeaseKey(shopId, orderId)) {
        // A non-positive paymentId throws rather than returning null.
        require(paymentId > 0L)
        val currentState = loadState(database, token, LeaseKey(shopId, orderId)) ?: return@runExclusive null
        val lease = currentState.lease ?: return@runExclusive null
        val riskHold = currentState.riskHold ?: return@runExclusive null
        if (riskHold.remotePaymentId != paymentId || riskHold.sessionId != lease.sessionId || riskHold.holderSn != lease.holderSn) {
            return@runExclusive null
        }
        OrderPaymentTerminalSession(
            shopId = shopId,
            orderId = orderId,
            paymentId = paymentId,
            sessionId = lease.sessionId,
            holderSn = lease.holderSn,
        )
    }

    // Consumes the lease for a payment commit inside the caller's Core Room transaction instead of
    // through the gate. Returns false when no state exists, the binding check fails or the write
    // is refused. On success both the lease and any risk hold are removed.
    fun consumePaymentCommitInCurrentTransaction(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        shopId: Long,
        sourceSn: String,
        input: OrderPaymentCommitInput,
    ): Boolean {
        require(shopId > 0L) { "支付提交缺少有效店铺 ID" }
        require(sourceSn.isNotBlank()) { "支付提交缺少来源设备" }
        require(input.payment.orderId > 0L) { "支付提交缺少有效订单 ID" }
        // Throws IllegalStateException when called outside a transaction on database.
        check(database.inTransaction()) { "支付租约消费必须与支付、订单和命令收据处于同一 Core Room 事务" }
        val currentState = loadState(database, token, LeaseKey(shopId, input.payment.orderId)) ?: return false
        if (!paymentCommitBindingMatches(
                previous = currentState,
                sourceSn = sourceSn,
                input = input,
                nowMillis = nowMillis(),
            )
        ) {
            return false
        }
        val hold = currentState.riskHold
        val consumeTime = nowMillis()
        // The release receipt records sourceSn and the input's session, so a later release call
        // for that session and holder reports accepted.
        val receipt = OrderPaymentSessionReleaseReceipt(
            sessionId = input.sessionId,
            holderSn = sourceSn,
            releasedAtMillis = consumeTime,
        )
        // A committed payment also clears any pending risk hold on the order.
        val clearReceipt = hold?.let {
            // Uses the authority form, with no holder or session, because the receipt rules
            // require exactly that when authorityClear is true. With no hold, the previous clear
            // receipt is kept unchanged.
            OrderPaymentRiskHoldClearReceipt(
                clientRequestId = it.clientRequestId,
                reason = PaymentCreationRiskHoldClearReason.LOCAL_PAYMENT_COMMITTED,
                remotePaymentId = input.payment.paymentId,
                evidenceReference = null,
                sessionId = null,
                holderSn = null,
                authorityClear = true,
                clearedAtMillis = consumeTime,
            )
        } ?: currentState.lastRiskHoldClearReceipt
        // The lease and hold are dropped together, while paymentRequest is kept.
        val nextState = currentState.copy(
            version = nextPaymentSessionStateVersion(currentState.version),
            updatedAtMillis = consumeTime,
            lease = null,
            riskHold = null,
            lastReleaseReceipt = receipt,
            lastRiskHoldClearReceipt = clearReceipt,
        )
        return persistence.persistIfNewer(database, token, nextState)
    }

    // Creates a risk hold under the holder's own lease, or moves an existing hold forward. Exact
    // repeats and stale phases are accepted without a write, and conflicting requests are rejected
    // with the current state.
    fun upsertRiskHold(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        requested: PaymentCreationRiskHold,
        holderSn: String,
        sessionId: String,
    ): OrderPaymentRiskHoldDecision = operations.runExclusive(LeaseKey(requested.shopId, requested.orderId)) {
        require(holderSn.isNotBlank()) { "支付风险锁缺少持有设备" }
        require(sessionId.isNotBlank()) { "支付风险锁缺少持有会话" }
        val key = LeaseKey(requested.shopId, requested.orderId)
        // With no stored state, the rejection carries an empty version 0 state built here rather
        // than one read from storage.
        val currentState = loadState(database, token, key)
            ?: return@runExclusive OrderPaymentRiskHoldDecision(false, emptyState(requested.shopId, requested.orderId))
        // False when there is no lease.
        val leaseMatches = currentState.lease?.let { lease ->
            lease.holderSn == holderSn && lease.sessionId == sessionId
        } ?: false
        val existing = currentState.riskHold
        if (existing == null) {
            val paymentRequest = currentState.paymentRequest
            // Because leaseMatches is true only when a lease exists, the !! cannot throw. A new
            // hold needs an unexpired lease, the CREATION_RESERVED phase, and the stored request's
            // order revision and amount, with amounts compared by compareTo rather than equals.
            if (!leaseMatches ||
                currentState.lease!!.expiresAtMillis <= nowMillis() ||
                requested.phase != PaymentCreationRiskHoldPhase.CREATION_RESERVED ||
                paymentRequest == null ||
                requested.orderRevision != paymentRequest.frozenOrder.orderRevision.toLong() ||
                requested.amount.compareTo(paymentRequest.requestedAmountDecimal()) != 0
            ) {
                return@runExclusive OrderPaymentRiskHoldDecision(false, currentState)
            }
            // A new hold starts a fresh cycle, so the old clear receipt is removed and a clear
            // retry for the previous hold no longer reports accepted.
            return@runExclusive persistRiskHoldDecision(
                database = database,
                token = token,
                previous = currentState,
                requested = currentState.copy(
                    version = nextPaymentSessionStateVersion(currentState.version),
                    updatedAtMillis = nowMillis(),
                    riskHold = bindAuthority(requested, holderSn, sessionId),
                    lastRiskHoldClearReceipt = null,
                ),
            )
        }
        // For an existing hold, all binding fields plus holder and session must match; the lease
        // is not consulted on this path.
        if (!hasSameBinding(existing, requested) ||
            existing.holderSn != holderSn ||
            existing.sessionId != sessionId
        ) {
            return@runExclusive OrderPaymentRiskHoldDecision(false, currentState)
        }
        // An exact repeat of the stored hold is accepted with no write and no version change.
        if (existing.toCoreHold() == requested) {
            return@runExclusive OrderPaymentRiskHoldDecision(true, currentState)
        }
        // When the requested phase is behind the stored one, CREATION_RESERVED against
        // REMOTE_BOUND, the late retry is accepted without moving the hold back.
        if (canAdvanceTo(requested.phase, existing.phase)) {
            return@runExclusive OrderPaymentRiskHoldDecision(true, currentState)
        }
        // Since only CREATION_RESERVED to REMOTE_BOUND is a step, a same-phase request that did
        // not match above is rejected here.
        if (!canAdvanceTo(existing.phase, requested.phase)) {
            return@runExclusive OrderPaymentRiskHoldDecision(false, currentState)
        }
        // Reached only for CREATION_RESERVED moving to REMOTE_BOUND; lastRiskHoldClearReceipt is
        // kept.
        persistRiskHoldDecision(
            database = database,
            token = token,
            previous = currentState,
            requested = currentState.copy(
                version = nextPaymentSessionStateVersion(currentState.version),
                updatedAtMillis = nowMillis(),
                riskHold = bindAuthority(requested, holderSn, sessionId),
            ),
        )
    }

    // Clears the hold for its own holder and session, leaving the lease untouched and unchecked.
    // LOCAL_PAYMENT_COMMITTED is never accepted on this path.
    fun clearRiskHold(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        shopId: Long,
        orderId: Long,
        clearance: PaymentCreationRiskHoldClearance,
        holderSn: String,
        sessionId: String,
    ): OrderPaymentRiskHoldClearDecision = operations.runExclusive(LeaseKey(shopId, orderId)) {
        require(holderSn.isNotBlank()) { "支付风险锁解除缺少持有设备" }
        require(sessionId.isNotBlank()) { "支付风险锁解除缺少持有会话" }
        val key = LeaseKey(shopId, orderId)
        val currentState = loadState(database, token, key)
            ?: return@runExclusive OrderPaymentRiskHoldClearDecision(accepted = false, state = null, stateChanged = false)
        val currentHold = currentState.riskHold
        // With no hold, a retry is accepted only if the last clear receipt is a non-authority one
        // matching this clearance, holder and session. An authority clear therefore never counts
        // as applied for a holder.
        if (currentHold == null) {
            val receipt = currentState.lastRiskHoldClearReceipt
            val applied = receipt != null &&
                receipt.matches(clearance, holderSn, sessionId, expectedAuthorityClear = false)
            return@runExclusive OrderPaymentRiskHoldClearDecision(applied, currentState, stateChanged = false)
        }
        if (currentHold.clientRequestId != clearance.clientRequestId) {
            return@runExclusive OrderPaymentRiskHoldClearDecision(false, currentState, stateChanged = false)
        }
        if (currentHold.holderSn != holderSn || currentHold.sessionId != sessionId) {
            return@runExclusive OrderPaymentRiskHoldClearDecision(false, currentState, stateChanged = false)
        }
        // Failed or rejected creations need a hold still in CREATION_RESERVED, with no remote
        // payment and non-blank evidence. Canceled or verified-expired payments need a
        // REMOTE_BOUND hold for the same remotePaymentId. CLIENT_REQUEST_FAILED against a
        // REMOTE_BOUND hold, for example, is refused.
        val proceed = when (clearance.reason) {
            PaymentCreationRiskHoldClearReason.CLIENT_REQUEST_FAILED,
            PaymentCreationRiskHoldClearReason.REMOTE_REQUEST_REJECTED ->
                currentHold.phase == PaymentCreationRiskHoldPhase.CREATION_RESERVED &&
                    currentHold.remotePaymentId == null &&
                    !clearance.evidenceReference.isNullOrBlank()
            PaymentCreationRiskHoldClearReason.REMOTE_PAYMENT_CANCELED,
            PaymentCreationRiskHoldClearReason.REMOTE_PAYMENT_EXPIRED_VERIFIED ->
                currentHold.phase == PaymentCreationRiskHoldPhase.REMOTE_BOUND &&
                    currentHold.remotePaymentId == clearance.remotePaymentId
            PaymentCreationRiskHoldClearReason.LOCAL_PAYMENT_COMMITTED -> false
        }
        if (!proceed) {
            return@runExclusive OrderPaymentRiskHoldClearDecision(false, currentState, stateChanged = false)
        }
        val clearedAt = nowMillis()
        // The lease is kept, and the receipt stores holder and session so that an identical retry
        // from the same holder matches.
        val nextState = currentState.copy(
            version = nextPaymentSessionStateVersion(currentState.version),
            updatedAtMillis = clearedAt,
            riskHold = null,
            lastRiskHoldClearReceipt = OrderPaymentRiskHoldClearReceipt(
                clientRequestId = clearance.clientRequestId,
                reason = clearance.reason,
                remotePaymentId = clearance.remotePaymentId,
                evidenceReference = clearance.evidenceReference,
                holderSn = holderSn,
                sessionId = sessionId,
                authorityClear = false,
                clearedAtMillis = clearedAt,
            ),
        )
        val persisted = persistence.persistIfNewer(database, token, nextState)
        OrderPaymentRiskHoldClearDecision(
            accepted = persisted,
            state = if (persisted) nextState else loadState(database, token, key) ?: currentState,
            stateChanged = persisted,
        )
    }

    // Clears the hold with no holder or session check and records an authorityClear receipt
    // without holder or session. Unlike clearRiskHold, verified expiry also needs non-blank
    // evidence here, and LOCAL_PAYMENT_COMMITTED is allowed.
    fun clearRiskHoldFromAuthority(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        shopId: Long,
        orderId: Long,
        clearance: PaymentCreationRiskHoldClearance,
    ): OrderPaymentRiskHoldClearDecision = operations.runExclusive(LeaseKey(shopId, orderId)) {
        val key = LeaseKey(shopId, orderId)
        val currentState = loadState(database, token, key)
            ?: return@runExclusive OrderPaymentRiskHoldClearDecision(accepted = false, state = null, stateChanged = false)
        val currentHold = currentState.riskHold
        // A retry matches only an authority receipt. That includes the one
        // consumePaymentCommitInCurrentTransaction writes, with null evidence and the committed
        // payment id.
        if (currentHold == null) {
            val receipt = currentState.lastRiskHoldClearReceipt
            val applied = receipt != null &&
                receipt.matches(clearance, expectedHolderSn = null, expectedSessionId = null, expectedAuthorityClear = true)
            return@runExclusive OrderPaymentRiskHoldClearDecision(applied, currentState, stateChanged = false)
        }
        if (currentHold.clientRequestId != clearance.clientRequestId) {
            return@runExclusive OrderPaymentRiskHoldClearDecision(false, currentState, stateChanged = false)
        }
        val proceed = when (clearance.reason) {
            PaymentCreationRiskHoldClearReason.CLIENT_REQUEST_FAILED,
            PaymentCreationRiskHoldClearReason.REMOTE_REQUEST_REJECTED ->
                currentHold.phase == PaymentCreationRiskHoldPhase.CREATION_RESERVED &&
                    currentHold.remotePaymentId == null &&
                    !clearance.evidenceReference.isNullOrBlank()
            PaymentCreationRiskHoldClearReason.REMOTE_PAYMENT_CANCELED ->
                currentHold.phase == PaymentCreationRiskHoldPhase.REMOTE_BOUND &&
                    currentHold.remotePaymentId == clearance.remotePaymentId
            PaymentCreationRiskHoldClearReason.REMOTE_PAYMENT_EXPIRED_VERIFIED ->
                currentHold.phase == PaymentCreationRiskHoldPhase.REMOTE_BOUND &&
                    currentHold.remotePaymentId == clearance.remotePaymentId &&
                    !clearance.evidenceReference.isNullOrBlank()
            // Needs a remote id, and clears a hold that is unbound or bound to that same id; a
            // hold bound to 7 with a clearance for 8 is refused.
            PaymentCreationRiskHoldClearReason.LOCAL_PAYMENT_COMMITTED ->
                clearance.remotePaymentId != null &&
                    (currentHold.remotePaymentId == null || currentHold.remotePaymentId == clearance.remotePaymentId)
        }
        if (!proceed) {
            return@runExclusive OrderPaymentRiskHoldClearDecision(false, currentState, stateChanged = false)
        }
        val clearedAt = nowMillis()
        val nextState = currentState.copy(
            version = nextPaymentSessionStateVersion(currentState.version),
            updatedAtMillis = clearedAt,
            riskHold = null,
            lastRiskHoldClearReceipt = OrderPaymentRiskHoldClearReceipt(
                clientRequestId = clearance.clientRequestId,
                reason = clearance.reason,
                remotePaymentId = clearance.remotePaymentId,
                evidenceReference = clearance.evidenceReference,
                holderSn = null,
                sessionId = null,
                authorityClear = true,
                clearedAtMillis = clearedAt,
            ),
        )
        val persisted = persistence.persistIfNewer(database, token, nextState)
        OrderPaymentRiskHoldClearDecision(
            accepted = persisted,
            state = if (persisted) nextState else loadState(database, token, key) ?: currentState,
            stateChanged = persisted,
        )
    }

    // Reads the state under the same gate key without changing it, returning whatever persistence
    // yields, null included.
    fun load(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        shopId: Long,
        orderId: Long,
    ): OrderPaymentSessionLeaseState? = operations.runExclusive(LeaseKey(shopId, orderId)) {
        loadState(database, token, LeaseKey(shopId, orderId))
    }

    // Every read, including reloads after a refused write, first requires the key's shop to be the
    // token's shop and calls ShopDataScope.requireUnchanged on the token before persistence is
    // asked.
    private fun loadState(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        key: LeaseKey,
    ): OrderPaymentSessionLeaseState? {
        require(key.shopId == token.shopId) { "支付租约与原店铺绑定不匹配" }
        ShopDataScope.requireUnchanged(token)
        return persistence.load(database, token, key.shopId, key.orderId)
    }

    // On a refused write the caller gets accepted false with the reloaded state, or the previous
    // one when the reload finds nothing.
    private fun persistRiskHoldDecision(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        previous: OrderPaymentSessionLeaseState,
        requested: OrderPaymentSessionLeaseState,
    ): OrderPaymentRiskHoldDecision {
        val persisted = persistence.persistIfNewer(database, token, requested)
        if (persisted) return OrderPaymentRiskHoldDecision(accepted = true, state = requested)
        val latest = loadState(
            database = database,
            token = token,
            key = LeaseKey(previous.shopId, previous.orderId),
        ) ?: previous
        return OrderPaymentRiskHoldDecision(accepted = false, state = latest)
    }

    // Copies the core hold's fields and attaches the caller's holder and session, which later
    // holder checks and clear receipts compare against.
    private fun bindAuthority(
        requested: PaymentCreationRiskHold,
        holderSn: String,
        sessionId: String,
    ): OrderPaymentCreationRiskHold = OrderPaymentCreationRiskHold(
        shopId = requested.shopId,
        orderId = requested.orderId,
        clientRequestId = requested.clientRequestId,
        orderRevision = requested.orderRevision,
        amount = requested.amount,
        source = requested.source,
        purpose = requested.purpose,
        requestFingerprint = requested.requestFingerprint,
        phase = requested.phase,
        remotePaymentId = requested.remotePaymentId,
        holderSn = holderSn,
        sessionId = sessionId,
    )

    // A hold's identity is every field except phase and remotePaymentId, the two allowed to differ
    // when a hold advances; amounts compare by compareTo.
    private fun hasSameBinding(
        existing: OrderPaymentCreationRiskHold,
        requested: PaymentCreationRiskHold,
    ): Boolean = existing.shopId == requested.shopId &&
        existing.orderId == requested.orderId &&
        existing.clientRequestId == requested.clientRequestId &&
        existing.orderRevision == requested.orderRevision &&
        existing.amount.compareTo(requested.amount) == 0 &&
        existing.source == requested.source &&
        existing.purpose == requested.purpose &&
        existing.requestFingerprint == requested.requestFingerprint

    // REMOTE_BOUND is final, and nothing advances to CREATION_RESERVED.
    private fun canAdvanceTo(
        current: PaymentCreationRiskHoldPhase,
        requested: PaymentCreationRiskHoldPhase,
    ): Boolean = when (current) {
        PaymentCreationRiskHoldPhase.CREATION_RESERVED ->
            requested == PaymentCreationRiskHoldPhase.REMOTE_BOUND
        PaymentCreationRiskHoldPhase.REMOTE_BOUND -> false
    }

    // Empty version 0 state returned with a rejection when nothing is stored; this class never
    // writes it.
    private fun emptyState(shopId: Long, orderId: Long): OrderPaymentSessionLeaseState =
        OrderPaymentSessionLeaseState(
            shopId = shopId,
            orderId = orderId,
            version = 0L,
            updatedAtMillis = 0L,
            lease = null,
        )

    // The same key drives both the gate and every load for one order in one shop.
    private data class LeaseKey(
        val shopId: Long,
        val orderId: Long,
    )
}
