/*
 * Coordinates payment-creation intents for one shop scope. Each entry point checks that the
 * caller's shop matches the token, builds a PaymentCreationIntentExecutor over Room persistence,
 * and delegates to it. All executors share one execution state object. Reads and writes are
 * bracketed by checks that the token's shop binding is still published or current, so work for a
 * switched shop throws instead of returning. After a remote payment succeeds, follow-up repairs
 * run in a background scope with retries, at most one per key at a time, while the mark methods
 * run their actions on the IO dispatcher.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.math.BigDecimal
import java.security.MessageDigest
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Returns the stored remote payment of a bound record. It throws IllegalStateException when the
 * payload is missing and IllegalArgumentException when its id differs from intent.remotePaymentId,
 * so a receipt is never paired with another payment.
 */
internal fun PaymentCreationAttemptRecord.requirePersistedRemotePayment(): RemotePaymentResult {
    val remotePayment = checkNotNull(this.remotePayment) {
        "已绑定支付意图缺少远端恢复载荷"
    }
    require(remotePayment.id == intent.remotePaymentId) {
        "支付意图与远端恢复载荷不匹配"
    }
    return remotePayment
}

object PaymentCreationIntentCoordinator {
    private const val TAG = "mPayment"

    /**
     * A single execution state instance is handed to every executor built by executorFor, so all
     * those executors share it.
     */
    private val executionState = PaymentCreationExecutionState()
    /**
     * SupervisorJob keeps one failed repair from cancelling its siblings. Work runs on the IO
     * dispatcher, and uncaught failures go to the shared failure handler.
     */
    private val remoteBoundRepairScope = CoroutineScope(
        SupervisorJob() +
            Dispatchers.IO +
            CoreCoroutineFailures.handler("PaymentCreationIntentCoordinator"),
    )
    /**
     * Concurrent set of keys whose risk-hold repair is in flight. scheduleRepair adds a key before
     * launching and removes it when the job completes.
     */
    private val activeRemoteBoundRepairs =
        Collections.newSetFromMap(ConcurrentHashMap<RemoteBoundRiskHoldKey, Boolean>())
    /**
     * A separate in-flight set for binding repairs, so a binding repair and a risk-hold repair for
     * an equal key do not block each other.
     */
    private val activeRemoteBindingRepairs =
        Collections.newSetFromMap(ConcurrentHashMap<RemoteBoundRiskHoldKey, Boolean>())

    /**
     * Fails fast when the token's shop binding is not published, before any executor is built.
     */
    internal fun executorFor(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
    ): PaymentCreationIntentExecutor {
        ShopDataScope.requirePublishedBinding(token)
        // The committed-states callback reads the listed payments for the shop. It keeps those
        // whose orderId equals the given order and whose payStatus parses to a terminal PayStatus,
        // and maps id to status. The binding is rechecked after the read so a shop switch during
        // the query throws. Example: for ids 7 and 8, where 7 is terminal on this order and 8
        // belongs to another order, only 7 is returned with its status.
        return PaymentCreationIntentExecutor(
            persistence = RoomPaymentCreationIntentPersistence(database, token),
            locallyCommittedPaymentStates = { shopId, orderId, paymentIds ->
                require(shopId == token.shopId)
                ShopDataScope.requirePublishedBinding(token)
                val terminalPayments = database.orderPaymentDao()
                    .getByIds(paymentIds, shopId)
                    .asSequence()
                    .filter { it.orderId != null && it.orderId == orderId }
                    .mapNotNull { payment ->
                        payment.id?.let { paymentId ->
                            payment.payStatus
                                .let { PayStatus.fromValue(it) }
                                ?.takeIf { status -> status.isTerminal }
                                ?.let { status -> paymentId to status }
                        }
                    }
                    .toMap()
                ShopDataScope.requirePublishedBinding(token)
                terminalPayments
            },
            state = executionState,
        )
    }

    internal fun recoverCreatedPayment(
        shopId: Long,
        orderId: Long,
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        fingerprint: (PaymentCreationOperation) -> String,
    ): Pair<RemotePaymentResult, OrderPaymentChannelSnapshot>? {
        // The shop id must belong to the token; a mismatch throws IllegalArgumentException before
        // any database access.
        require(shopId == token.shopId)
        return executorFor(database, token).recoverCreatedPayment(shopId, orderId, fingerprint)
    }

    internal fun recordedRemoteReceipt(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        paymentId: Long,
    ): Pair<RemotePaymentResult, OrderPaymentChannelSnapshot>? {
        val persistence = RoomPaymentCreationIntentPersistence(database, token)
        // Returns null when no record is bound to this remote payment id. Otherwise the record
        // must match the token's shop and the id, and must carry its persisted payload.
        val operation = persistence.loadByRemotePayment(token.shopId, paymentId) ?: return null
        require(operation.intent.shopId == token.shopId)
        require(operation.intent.remotePaymentId == paymentId)
        return operation.requirePersistedRemotePayment() to
            operation.operation.channelSnapshot
    }

    internal suspend fun execute(
        operation: PaymentCreationOperation,
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        remoteCreate: suspend (String) -> RemotePaymentResult,
    ): RemotePaymentResult {
        require(operation.shopId == token.shopId)
        val executor = executorFor(database, token)
        // Repair scheduling happens only after the executor returns a result with a positive id;
        // if execute throws, nothing is scheduled. A scheduling failure is logged and swallowed so
        // the caller still receives the successful remote result.
        return executor.execute(operation, remoteCreate).also { result ->
            result.id
                ?.takeIf { it > 0L }
                ?.let { paymentId ->
                    runCatching {
                        enqueueRemoteBoundRiskHoldRepair(
                            executor = executor,
                            database = database,
                            token = token,
                            orderId = operation.orderId,
                            paymentId = paymentId,
                        )
                    }.onFailure { throwable ->
                        CoreLogger.e(
                            TAG,
                            "后台支付已成功，REMOTE_BOUND 补偿调度失败 token=$token operation=$operation payment=$result",
                            throwable,
                        )
                    }
                }
        }
    }

    /**
     * Schedules a background repair of the remote binding for a confirmed remote payment,
     * deduplicated per database, token, order and payment.
     */
    internal fun enqueueConfirmedRemoteBindingRepair(
        operation: PaymentCreationOperation,
        attemptId: String,
        remotePayment: RemotePaymentResult,
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
    ) {
        // A null or non-positive remote id leaves nothing to bind, so no repair is scheduled.
        val paymentId = remotePayment.id?.takeIf { it > 0L } ?: return
        require(operation.shopId == token.shopId)
        val executor = executorFor(database, token)
        val key = RemoteBoundRiskHoldKey(database, token, operation.orderId, paymentId)
        // The risk hold is published only after the binding repair returns true. A false result
        // from either step becomes an IllegalStateException, which the retry loop in
        // scheduleRepair logs before waiting for the next attempt.
        scheduleRepair(key, activeRemoteBindingRepairs) {
            check(
                executor.repairConfirmedRemoteBinding(
                    operation = operation,
                    attemptId = attemptId,
                    remotePayment = remotePayment,
                ),
            ) { "后台支付已成功，本地创建意图绑定尚未补写" }
            check(
                executor.publishRemoteBoundRiskHold(
                    shopId = token.shopId,
                    orderId = operation.orderId,
                    paymentId = paymentId,
                ),
            ) { "后台支付已成功，REMOTE_BOUND 风险状态尚未补齐" }
        }
    }

    internal fun enqueueRemoteBoundRiskHoldRepair(
        executor: PaymentCreationIntentExecutor,
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        orderId: Long,
        paymentId: Long,
    ) {
        // Uses the same key shape as binding repairs but tracks it in activeRemoteBoundRepairs, so
        // the two kinds of repair never dedupe against each other.
        val key = RemoteBoundRiskHoldKey(database, token, orderId, paymentId)
        scheduleRepair(key, activeRemoteBoundRepairs) {
            check(
                executor.publishRemoteBoundRiskHold(
                    shopId = token.shopId,
                    orderId = orderId,
                    paymentId = paymentId,
                ),
            ) { "后台支付已成功，REMOTE_BOUND 风险状态尚未补齐" }
        }
    }

    /**
     * Suspends while the shop binding of [key] stays published; once the binding generation moves
     * on, cancels [repairJob] so that a repair of the old shop stops.
     */
    internal suspend fun scheduleRepairWatcher(repairJob: Job, key: RemoteBoundRiskHoldKey) {
        // first returns on the first emitted generation that meets the condition; until then this
        // watcher stays suspended.
        ShopDataScope.bindingGenerationState.first { generation ->
            generation != key.token.generation || !ShopDataScope.isCurrentToken(key.token)
        }
        repairJob.cancel(CancellationException("店铺绑定代际已变化，停止旧店支付补偿 token=${key.token}"))
    }

    private fun scheduleRepair(
        key: RemoteBoundRiskHoldKey,
        active: MutableSet<RemoteBoundRiskHoldKey>,
        action: suspend () -> Unit,
    ) {
        // A false add means a repair for an equal key is already in flight, so this call does
        // nothing.
        if (!active.add(key)) return
        val job = try {
            remoteBoundRepairScope.launch {
                // Up to five attempts, waiting 0, 1, 5, 15 and 60 seconds before each. A success
                // breaks out, so the last try starts about 81 seconds after launch at the
                // earliest. After the fifth failure the loop ends without rethrowing.
                for (delayMillis in REMOTE_BOUND_REPAIR_DELAYS_MILLIS) {
                    if (delayMillis > 0L) delay(delayMillis)
                    try {
                        action()
                        break
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (throwable: Throwable) {
                        CoreLogger.e(
                            TAG,
                            "REMOTE_BOUND 风险留存补偿失败 token=${key.token} orderId=${key.orderId} paymentId=${key.paymentId}",
                            throwable,
                        )
                    }
                }
            }
        } catch (throwable: Exception) {
            // If launch itself throws, the key is released so a later call can schedule the repair
            // again.
            active.remove(key)
            throw throwable
        }
        // Runs on success, on exhausted retries and on cancellation alike, freeing the key. If the
        // job has already finished, the handler runs at once.
        job.invokeOnCompletion { active.remove(key) }
    }

    /**
     * Token and database default to the current shop scope and database at call time, and the shop
     * id must match that token.
     */
    fun matchesRecordedPayment(
        shopId: Long,
        orderId: Long,
        paymentId: Long,
        requestId: String,
        token: ShopDataScopeToken = ShopDataScope.captureToken(),
        database: CoreRoomDatabase = CoreDatabaseManager.database,
    ): Boolean {
        require(shopId == token.shopId)
        return executorFor(database, token)
            .matchesRecordedPayment(shopId, orderId, paymentId, requestId)
    }

    internal fun hasCreationToRecover(
        shopId: Long,
        orderId: Long,
        token: ShopDataScopeToken = ShopDataScope.captureToken(),
        database: CoreRoomDatabase = CoreDatabaseManager.database,
    ): Boolean {
        require(shopId == token.shopId)
        return executorFor(database, token).hasCreationToRecover(shopId, orderId)
    }

    /**
     * Resolves the commit context of the REMOTE_BOUND payment intent for [paymentId] on the IO dispatcher.
     */
    internal suspend fun requireRemoteBoundCommitContext(
        shopId: Long,
        orderId: Long,
        paymentId: Long,
        token: ShopDataScopeToken = ShopDataScope.captureToken(),
        database: CoreRoomDatabase = CoreDatabaseManager.database,
    ): PaymentCreationCommitContext = withContext(Dispatchers.IO) {
        // The token is checked before and after the action, so a context resolved while the shop
        // switched is thrown away rather than returned.
        check(ShopDataScope.isCurrentToken(token)) { "支付写入上下文的店铺已切换" }
        val context = PaymentCreationRequireCommitContextAction(shopId, token, database, orderId, paymentId)
            .execute()
        check(ShopDataScope.isCurrentToken(token)) { "支付写入上下文的店铺已切换" }
        context
    }

    /**
     * 标记某张本地记录已成功：支付创建意图转为 SUCCEEDED 并解除风险锁（远端权威时由后台判定）。
     */
    suspend fun markSucceeded(
        shopId: Long,
        paymentId: Long,
        token: ShopDataScopeToken = ShopDataScope.captureToken(),
        database: CoreRoomDatabase = CoreDatabaseManager.database,
    ): Boolean = withContext(Dispatchers.IO) {
        check(ShopDataScope.isCurrentToken(token)) { "支付写入上下文的店铺已切换" }
        val updated = PaymentCreationMarkSucceededAction(token, shopId, database, paymentId).execute()
        // If the shop switched during the update, this throws after the intent was already written
        // instead of returning.
        check(ShopDataScope.isCurrentToken(token)) { "支付写入上下文的店铺已切换" }
        // A false result is logged as a warning and returned, not thrown.
        if (!updated) {
            CoreLogger.w(TAG, "markSucceeded创建意图不存在或风险锁未解除 shop=$shopId payment=$paymentId")
        }
        updated
    }

    /**
     * 标记为已撤销。
     */
    suspend fun markCanceled(
        shopId: Long,
        paymentId: Long,
        expectedOrderId: Long? = null,
        token: ShopDataScopeToken = ShopDataScope.captureToken(),
        database: CoreRoomDatabase = CoreDatabaseManager.database,
    ): Boolean = withContext(Dispatchers.IO) {
        check(ShopDataScope.isCurrentToken(token)) { "支付写入上下文的店铺已切换" }
        val updated = PaymentCreationMarkCanceledAction(
            shopId,
            token,
            database,
            paymentId,
            expectedOrderId,
        ).execute()
        check(ShopDataScope.isCurrentToken(token)) { "支付写入上下文的店铺已切换" }
        if (!updated) {
            CoreLogger.w(TAG, "markCanceled创建意图不存在或已发生意外状态 shop=$shopId payment=$paymentId expectedOrder=$expectedOrderId")
        }
        updated
    }

    /**
     * 标记为超时。
     */
    suspend fun markExpired(
        shopId: Long,
        paymentId: Long,
        evidenceReference: String,
        token: ShopDataScopeToken = ShopDataScope.captureToken(),
        database: CoreRoomDatabase = CoreDatabaseManager.database,
    ): Boolean = withContext(Dispatchers.IO) {
        check(ShopDataScope.isCurrentToken(token)) { "支付写入上下文的店铺已切换" }
        val updated = PaymentCreationMarkExpiredAction(shopId, token, database, paymentId, evidenceReference).execute()
        check(ShopDataScope.isCurrentToken(token)) { "支付写入上下文的店铺已切换" }
        if (!updated) {
            // Only the logged evidence is cut to 128 characters; the action receives the full
            // reference.
            CoreLogger.w(TAG, "markExpired创建意图不存在或已终态 shop=$shopId payment=$paymentId evidence=${evidenceReference.take(128)}")
        }
        updated
    }

    /**
     * Equality covers all four components, so repairs for the same order and payment under a
     * different token or database are scheduled separately.
     */
    internal data class RemoteBoundRiskHoldKey(
        val database: CoreRoomDatabase,
        val token: ShopDataScopeToken,
        val orderId: Long,
        val paymentId: Long,
    )

    /**
     * Delay before each repair attempt, in milliseconds; the array length sets the number of
     * attempts.
     */
    internal val REMOTE_BOUND_REPAIR_DELAYS_MILLIS = longArrayOf(
        0L,
        1_000L,
        5_000L,
        15_000L,
        60_000L,
    )

    /**
     * SHA-256 hex of the length-prefixed, normalized string forms of [fields].
     */
    internal fun requestFingerprint(vararg fields: Any?): String {
        /**
         * Each value is written as length:value, so ("ab","c") gives 2:ab1:c and ("a","bc") gives
         * 1:a2:bc, keeping the fields apart. BigDecimal drops trailing zeros, so 1.50 and 1.5 both
         * become 3:1.5, and other values are trimmed, so " x " and "x" match.
         */
        val canonical = fields.joinToString(separator = "") { field ->
            val value = when (field) {
                null -> "<null>"
                is BigDecimal -> field.stripTrailingZeros().toPlainString()
                else -> field.toString().trim()
            }
            "${value.length}:$value"
        }
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(canonical.toByteArray(Charsets.UTF_8))
        /**
         * Masking with 0xff maps signed bytes to 0..255, and each byte prints as two lowercase hex
         * digits under Locale.US, giving 64 characters.
         */
        return digest.joinToString(separator = "") { byte ->
            "%02x".format(Locale.US, byte.toInt() and 0xff)
        }
    }

}
