/*
 * Persists order business plans as key-value rows, sends their captured downstream requests one at
 * a time, then applies their SQL statements in one shop-scoped transaction and deletes the plan
 * row. A plan holds SQL statements, row guards, requests, a "completed" counter and flags.
 * runPrepared builds the plan in memory through a caller's prepare callback, checks it against the
 * original baseline and against other pending plans, and hands it to finish, which saves it before
 * any request is sent. Three background workers resume saved plans, drain the offline queue and
 * process the cache-refresh marker that each commit writes. Other flows read the pending rows
 * before inventory reports, order and desk reports and order projection writes. The key-value
 * table, the executingPlans set and the preparing thread-local hold the state these paths share.
 */
package com.selvero.xyxpos.core.data.order

import android.content.Context

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.desk.DeskOrderOccupancyPolicy
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.desk.DeskStatusRemoteRepository
import com.selvero.xyxpos.core.data.desk.DeskStatusReportQueue
import com.selvero.xyxpos.core.data.desk.DeskViewPublicationStore
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryReportManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.goods.GoodsManageRepository
import com.selvero.xyxpos.core.data.goods.GoodsStatusChangedItem
import com.selvero.xyxpos.core.data.goods.GoodsStatusTargetType
import com.selvero.xyxpos.core.data.payment.OrderPaymentMutationBarrierStore
import com.selvero.xyxpos.core.data.payment.PaymentRemoteRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncFailureIsolation
import com.selvero.xyxpos.core.diningqueue.DiningQueueRepository
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreNetworkErrorType
import com.selvero.xyxpos.core.network.CoreNetworkException
import com.selvero.xyxpos.core.network.CoreOnlineCapability
import com.selvero.xyxpos.core.network.CoreRequestBudget
import com.selvero.xyxpos.core.network.isBackendTransportFailure
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.core.util.DeskInfoUtil

import java.io.PrintWriter
import java.io.StringWriter
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * 订单业务计划的持久化、下游确认与本地正式提交，以及未完成计划的后台恢复。
 */
internal object ConfirmedLocalMutation {
    /**
     * Plan rows use PREFIX plus the shop id as key, optionally followed by ":" and a suffix;
     * planKey builds "<prefix><shopId>:operation:<completionId>". Every reader keeps only the bare
     * key or that key plus ":", so a prefix scan for shop 12 drops rows of shop 123.
     */
    private const val PREFIX = "pending_confirmed_mutation:"

    /**
     * Set by initialize. While it is null, wakeUp does nothing and mutationFailureMessage falls
     * back to the fixed codes.
     */
    @Volatile
    private var applicationContext: Context? = null
    /**
     * Single gate shared by every entry point of this object; runPrepared holds withLifecycle for
     * the whole call and serialized for the submit phase, and each downstream request goes through
     * network.
     */
    private val executionGate = MutationSubmissionGate()

    /**
     * backendConfirmed true selects the "local save failed" text and false the "update in
     * progress" text; with no context the matching upper-case code string is returned instead.
     */
    internal fun mutationFailureMessage(backendConfirmed: Boolean): String = applicationContext
        ?.getString(
            if (backendConfirmed) R.string.core_business_local_save_failed
            else R.string.core_business_update_in_progress
        ) ?: if (backendConfirmed) "BUSINESS_LOCAL_SAVE_FAILED" else "BUSINESS_UPDATE_IN_PROGRESS"

    /**
     * These wrappers let other classes enter the same gate modes that this object uses, so their
     * work is ordered against plan submission and recovery.
     */
    internal fun <T> serializeBackend(block: () -> T): T = executionGate.serialized(block)

    internal fun <T> withBusinessLifecycle(block: () -> T): T = executionGate.withLifecycle(block)

    internal fun <T> serializeReset(block: () -> T): T = executionGate.reset(block)

    internal fun <T> serializeHandoff(block: () -> T): T = executionGate.resetInterruptibly(block)

    internal fun <T> executeNetwork(block: () -> T): T = executionGate.network(block)

    /**
     * 以后端已确认修订和离线队列覆盖的修订为基线生成订单补丁。
     */
    internal fun preparePatches(
        database: CoreRoomDatabase,
        rows: MutationSqlPlan,
        token: ShopDataScopeToken,
        orderIds: Collection<Long>,
        manualAdditionalFeeIds: Set<Long> = emptySet()
    ): List<JSONObject>? {
        // The scope is checked before and after reading so that patches built from one shop's rows
        // are never returned after the bound shop changed.
        ShopDataScope.requireUnchanged(token)
        // Backend acknowledgement revisions per order are merged with the revisions the offline
        // queue already covers; with Kotlin map addition the queue's value wins when both name the
        // same order id.
        val coveredRevisions =
            database.orderProcessPersistenceDao().getBackendAcknowledgements(token.shopId, orderIds.toList())
                .associate { acknowledgement -> acknowledgement.orderId to acknowledgement.revision } +
                OfflineMutationRequestQueue.coveredRevisions(database, token.shopId)
        // A null result from capture is returned as null; otherwise every patch is tagged with the
        // full orderIds collection, not only its own order.
        val patches = OrderPatchPlan.capture(rows, sqlPort(database), coveredRevisions, manualAdditionalFeeIds)
            ?.onEach { it.put("affectedOrderIds", orderIds) }
        ShopDataScope.requireUnchanged(token)
        return patches
    }

    /**
     * SupervisorJob keeps one failed worker coroutine from cancelling the others; uncaught
     * failures go to the shared handler under this object's name.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("ConfirmedLocalMutation")
    )
    /**
     * Created eagerly because runPrepared, recoverRound and deferCommittedViewRefresh all request
     * it. Failure and exhaustion are only logged; the refresh marker stays in the key-value table,
     * so the next request processes it again.
     */
    private val cacheWorker = MutationRecoveryWorker(
        scope = scope,
        recover = ::refreshPendingCache,
        failed = { token, failure ->
            CoreLogger.e(
                "ConfirmedMutation",
                "cache worker failed; marker retained token=$token",
                failure
            )
        },
        exhausted = { token ->
            CoreLogger.w(
                "ConfirmedMutation",
                "cache rounds exhausted; marker retained token=$token"
            )
        }
    )
    /**
     * Lazily built worker that drains the offline request queue; a failed round leaves the queued
     * requests stored.
     */
    private val offlineRecoveryWorker by lazy {
        MutationRecoveryWorker(
            scope = scope,
            recover = { database, token, validateExecution ->
                recoverOfflineRequests(database, token, validateExecution)
            },
            failed = { token, failure ->
                CoreLogger.e(
                    "ConfirmedMutation",
                    "offline recovery failed; frozen requests retained token=$token",
                    failure
                )
            },
            exhausted = { token ->
                CoreLogger.w(
                    "ConfirmedMutation",
                    "offline recovery rounds exhausted; frozen requests retained token=$token"
                )
            }
        )
    }
    /**
     * Lazily built worker that resumes saved plans through recoverRound; a failed round leaves the
     * plan rows in place.
     */
    private val recoveryWorker by lazy {
        MutationRecoveryWorker(
            scope = scope,
            recover = { database, token, validateExecution ->
                recoverRound(database, token, validateExecution)
            },
            failed = { token, failure ->
                CoreLogger.e(
                    "ConfirmedMutation",
                    "recovery worker failed; pending records retained token=$token",
                    failure
                )
            },
            exhausted = { token ->
                CoreLogger.w(
                    "ConfirmedMutation",
                    "recovery rounds exhausted; pending records retained token=$token"
                )
            }
        )
    }
    /**
     * Storage keys of plans currently being finished. finish uses add as a duplicate check,
     * recoverRound skips a plan whose add fails, and needsProtection and canAutomaticallyResume
     * read it to tell running plans from stalled ones.
     */
    private val executingPlans = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    /**
     * True on a thread only while a prepare callback runs. runPrepared refuses to start while it
     * is set, and requireNoPendingOrderReport returns early so report checks made from inside
     * prepare are not blocked by pending plans.
     */
    private val preparing = ThreadLocal<Boolean>()

    /**
     * The context is stored first because wakeUp returns early without it; if no shop token can be
     * captured, no recovery is started here.
     */
    fun initialize(context: Context) {
        applicationContext = context.applicationContext
        H5OrderSettlementNotificationQueue.initialize()
        val token = ShopDataScope.captureTokenOrNull() ?: return
        val database = CoreDatabaseManager.database
        wakeUp(database, token)
    }

    /**
     * Records the wait for the serialized section in whole milliseconds through integer division,
     * for example 2,700,000 ns gives 2 ms, and emits it both as a trace event and as a perf log
     * before running block.
     */
    private fun <T> measuredLock(block: () -> T): T = CoreFlowTrace.sync("mutation.full_submit") {
        val lockStart = System.nanoTime()
        CoreFlowTrace.current()?.event("mutation.lock_wait.begin")
        executionGate.serialized {
            CoreFlowTrace.current()?.event(
                "mutation.lock_acquired",
                "costMs=${(System.nanoTime() - lockStart) / 1_000_000}"
            )
            CoreLogger.perf("MutationTiming", "phase=lock_wait costMs=${(System.nanoTime() - lockStart) / 1_000_000}")
            block()
        }
    }

    /**
     * 在内存中准备业务计划，持久化后向下游确认，再正式提交到本地数据库。
     */
    internal fun <T> runPrepared(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        consistentDeskRead: Boolean = false,
        confirmBackendBeforeCommit: Boolean = false,
        commitBeforeBackend: Boolean = false,
        validateExecution: () -> Unit = {},
        prepare: (ShopDataScopeToken, PreparedMutationRows) -> PreparedLocalMutation<T>
    ): T = executionGate.withLifecycle {
        // validateExecution is called at each phase boundary (before prepare, after prepare,
        // inside the lock and before each request) so the caller can abort between steps.
        validateExecution()
        // 不允许在数据库事务或另一次准备过程中嵌套执行。
        check(!database.inTransaction() && preparing.get() != true)
        ShopDataScope.requireUnchanged(token)
        MasterBusinessHandoff.requireAvailable()
        // Authority and host/slave role are captured before prepare runs; they are stored in the
        // plan and compared with the current values at commit, where a difference throws
        // AuthorityPending.
        val preparedAuthority = JSON.toJSONString(GoodsInventoryWriteAuthorityRegistry.currentAuthority(token.shopId))
        // True only when a host provider exists and reports false; with no provider the device is
        // not treated as slave.
        val preparedSlave = OrderSyncBridge.isHostProvider?.invoke() == false
        try {
            val costStart = System.nanoTime()
            CoreFlowTrace.current()?.event("mutation.prepare.begin", "shopId=${token.shopId}")
            // Cleared by the inner finally right after prepare, and again by the outer finally in
            // case an exception escaped before the inner try.
            preparing.set(true)
            val prepared = try {
                ShopDataScope.requireUnchanged(token)
                // With consistentDeskRead the prepare callback runs inside one Room transaction,
                // so all rows it reads come from a single database state.
                val mutation = if (consistentDeskRead) {
                    database.runInTransaction<PreparedLocalMutation<T>> {
                        prepare(token, PreparedMutationRows(sqlPort(database)))
                    }
                } else {
                    prepare(token, PreparedMutationRows(sqlPort(database)))
                }
                ShopDataScope.requireUnchanged(token)
                validateExecution()
                mutation
            } finally {
                preparing.remove()
            }
            CoreLogger.perf("MutationTiming", "phase=memory_prepare costMs=${(System.nanoTime() - costStart) / 1_000_000}")
            CoreFlowTrace.current()?.event(
                "mutation.prepare.end",
                "costMs=${(System.nanoTime() - costStart) / 1_000_000} " +
                    "statements=${prepared.rows.statements.size} " +
                    "requests=${prepared.requests.size}"
            )
            // A plan with no SQL statements returns the value directly: no lock, no saved plan,
            // and none of prepared.requests are sent.
            if (prepared.rows.statements.isEmpty()) return@withLifecycle prepared.value
            // Validation, plan creation, downstream confirmation and local commit all run inside
            // one serialized section.
            measuredLock {
                validateExecution()
                ShopDataScope.requireUnchanged(token)
                val validationStart = System.nanoTime()
                CoreFlowTrace.current()?.event("mutation.validate.begin")
                // The checks run in this order: every statement stays within the shop, the guarded
                // rows still hold their captured values, and no protected pending plan overlaps.
                // Any failure throws before the plan is saved, so nothing is left behind.
                MutationSqlJournal(sqlPort(database)).requireShopScope(prepared.rows, token.shopId)
                MutationSqlJournal(sqlPort(database)).requireOriginalBaseline(prepared.rows)
                requireNoConflictingPlan(database, prepared.rows, token.shopId)
                val validationCost = System.nanoTime() - validationStart
                CoreLogger.perf("MutationTiming", "phase=plan_validation costMs=${validationCost / 1_000_000}")
                // encodePlan fills shopId, requests, a zero completed counter, the journal and the
                // order ids taken from ORDER, PATCH and CLOSE_ORDER requests.
                val basePlan = encodePlan(
                    journal = prepared.rows,
                    requests = prepared.requests,
                    shopId = token.shopId
                )
                basePlan.put("deskPublications", prepared.deskPublications)
                prepared.diningQueueTicketId?.let { basePlan.put("diningQueueTicketId", it) }
                basePlan.put("inventoryChanged", prepared.inventoryChanged)
                val affectedOrderIds = prepared.affectedOrderIds
                // Every extra affected order id must be positive.
                require(affectedOrderIds.all { it > 0 })
                val orderJson = basePlan.getJSONArray("orders")
                // The order list joins ids from requests with the prepared affected ids and
                // removes duplicates; requests giving [5] and affected ids [5, 7] yield [5, 7].
                val orderIds = orderJson.map { it.toString().toLong() } + prepared.affectedOrderIds
                basePlan.put("orders", orderIds.distinct())
                CoreFlowTrace.current()?.event(
                    "mutation.validate.end",
                    "costMs=${(System.nanoTime() - validationStart) / 1_000_000}"
                )
                // A fresh UUID per run; planKey derives the storage key from it, so two
                // submissions never share a plan row.
                basePlan.put("completionId", UUID.randomUUID().toString())
                CoreFlowTrace.current()?.event(
                    "mutation.plan_created",
                    "completionId=${basePlan.getString("completionId")} shopId=${token.shopId}"
                )
                // Replaces the authority that encodePlan read just now with the one captured
                // before prepare, so the commit check compares against the state that prepare saw.
                basePlan.put("authority", preparedAuthority)
                basePlan.put("slave", preparedSlave)
                // paymentNeutral is true when the change does not touch the payment basis;
                // finishTraced then skips the per-order payment barrier check.
                basePlan.put("paymentNeutral", !prepared.affectsPaymentBasis)
                // Offline fallback is allowed only when this device is the host and the caller did
                // not require backend confirmation before the local commit.
                basePlan.put(
                    "allowOffline",
                    (OrderSyncBridge.isHostProvider?.invoke() == true) &&
                        !confirmBackendBeforeCommit
                )
                // Asking to commit before the backend is only valid when offline fallback is
                // allowed.
                check(!commitBeforeBackend || basePlan.getBooleanValue("allowOffline"))
                // The plan starts local-first when offline is allowed and either the caller asked
                // for it or the backend cannot be attempted; finishTraced then sends no request
                // and queues them all at commit.
                basePlan.put(
                    "localFirst",
                    basePlan.getBooleanValue("allowOffline") &&
                        (commitBeforeBackend || !CoreOnlineCapability.canAttemptBackend())
                )
                // Plans that may fall back offline run finish inside CoreRequestBudget.within with
                // a 5000 budget; other plans run without one.
                val commitCostMs = try {
                    if (basePlan.getBooleanValue("allowOffline")) {
                        CoreRequestBudget.within(5000L) {
                            finish(database, basePlan, token, validateExecution = validateExecution)
                        }
                    } else {
                        finish(database, basePlan, token, validateExecution = validateExecution)
                    }
                } catch (error: Throwable) {
                    // Each failure is logged with the plan first; a cancellation is then rethrown
                    // unchanged.
                    logFailure("submit", basePlan, error)
                    if (error is CancellationException) throw error
                    // Marks that the remote side accepted the change while local persistence of
                    // its acknowledgement failed; finishTraced then skips the original-baseline
                    // check on a later run.
                    if (error is OrderReportAcknowledgementPersistenceException) {
                        basePlan.put("remoteAcceptedLocalPending", true)
                    }
                    // A plan whose HTTP failure qualifies for archiving and has no confirmed
                    // downstream step is moved to the failed-HTTP archive and its pending row is
                    // deleted.
                    if (
                        shouldArchiveHttpMutationFailure(
                            error,
                            basePlan.getIntValue("completed"),
                            basePlan.getJSONArray("requests").size
                        ) && !hasConfirmedMutationCompletion(basePlan)
                    ) {
                        basePlan.put("error", error.toString())
                        archiveFailedHttpPlan(database, token, basePlan)
                        throw error
                    }
                    if (!hasConfirmedMutationCompletion(basePlan)) {
                        // 没有任何下游确认点：归档计划，不再自动重放。
                        basePlan.put("error", error.toString())
                        archiveFailedHttpPlan(database, token, basePlan)
                        throw error
                    }
                    // 已有下游确认点：保留计划，交由后台恢复从 completed 处继续。
                    basePlan.put("error", error.message.orEmpty())
                    // The plan is saved with the error message, so recovery resumes from the
                    // stored "completed" index.
                    save(database, token, basePlan)
                    wakeUp(database, token)
                    // The plan was saved and recovery has been woken; the caller is told the
                    // downstream confirmed the change and the local save is still pending.
                    throw PendingLocalMutationException(error, backendConfirmed = true)
                }
                // Runs only after finish returned, with the prepared snapshot when one exists and
                // otherwise the prepared value.
                OrderCommittedSnapshotCapture.committed(
                    database,
                    token,
                    prepared.committedOrderSnapshot ?: prepared.value
                )
                // View, cache and report publication happen after the commit and outside it; their
                // failures do not reach the caller.
                publishAfterCommit(database, basePlan, token, commitCostMs)
                prepared.value
            }
        } finally {
            // Clears the flag even when prepare itself threw before the inner finally ran.
            preparing.remove()
        }
    }

    private fun requireNoConflictingPlan(
        database: CoreRoomDatabase,
        candidate: MutationSqlPlan,
        shopId: Long
    ) {
        // A candidate without statements cannot overlap anything.
        if (candidate.statements.isEmpty()) return
        // The first protected pending plan whose journal overlaps the candidate rejects the new
        // mutation; both plans are put in the exception message.
        protectedPendingPlans(database, shopId).firstOrNull { plan ->
            ConfirmedMutationConflictPolicy.overlaps(candidate, decodeJournal(plan))
        }?.let { plan ->
            throw PendingLocalMutationException(
                IllegalStateException(
                    "关联行存在未完成修改 shopId=$shopId " +
                        "candidate=$candidate pending=${plan.toJSONString()}"
                )
            )
        }
    }

    /**
     * 返回仍被未完成业务计划或离线请求占用的库存上报目标。
     */
    internal fun blockedInventoryReportTargets(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        targets: Set<Pair<String, Long>>
    ): Set<Pair<String, Long>> = executionGate.withLifecycle {
        // An empty target set returns at once without reading any stored entries.
        val shopId = token.shopId
        ShopDataScope.requireUnchanged(token)
        if (targets.isEmpty()) return@withLifecycle emptySet()

        // Sources are plan rows filtered by the exact shop prefix plus the offline request queue
        // entries of the same shop.
        val blocked = (
            database.coreKeyValueDao().getByKeyPrefix(key(shopId))
                .filter { it.key == key(shopId) || it.key.startsWith(key(shopId) + ":") } +
                OfflineMutationRequestQueue.entries(database, shopId)
            )
            .mapNotNull { entity ->
                try {
                    // Entries that no longer need protection contribute no targets; the others
                    // contribute the targets they share with the requested set.
                    val item = requireNotNull(JSON.parseObject(entity.value))
                    if (!item.needsProtection()) return@mapNotNull emptySet<Pair<String, Long>>()
                    // Failures in single parts of an entry are logged through the callback while
                    // its other parts still count.
                    PendingInventoryReportScope.targets(shopId, item) { part, failure ->
                        CoreLogger.e(
                            "ConfirmedMutation",
                            "inventory pending item isolated shopId=$shopId key=${entity.key} " +
                                "part=$part raw=${entity.value}",
                            failure
                        )
                    }.intersect(targets)
                        .also { blocked ->
                            if (blocked.isNotEmpty()) {
                                CoreLogger.w(
                                    "ConfirmedMutation",
                                    "inventory report deferred shopId=$shopId targets=$blocked " +
                                        "key=${entity.key} raw=${entity.value}"
                                )
                            }
                        }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // A whole entry that cannot be read is logged and skipped, so one damaged row
                    // does not block reports for the others.
                    CoreLogger.e(
                        "ConfirmedMutation",
                        "inventory pending scope isolated shopId=$shopId " +
                            "key=${entity.key} raw=${entity.value}",
                        error
                    )
                    null
                }
            }
            .flatten()
            .toSet()
        // The scope is checked again so targets gathered from one shop are not returned after it
        // changed.
        ShopDataScope.requireUnchanged(token)
        blocked
    }

    /**
     * 订单（及同一桌台记录下的订单）仍被未完成业务计划占用时，拒绝补报。
     */
    internal fun requireNoPendingOrderReport(
        database: CoreRoomDatabase,
        shopId: Long,
        orderId: Long
    ) {
        // Both ids must be positive.
        require(orderId > 0 && shopId > 0)
        // Inside a prepare callback the check is skipped; the enclosing runPrepared call validates
        // conflicts itself.
        if (preparing.get() == true) return
        // With no protected plans the method returns before reading the order, so a missing order
        // only fails when plans exist.
        val plans = protectedPendingPlans(database, shopId)
        if (plans.isEmpty()) return
        val currentOrder = requireNotNull(database.orderInfoDao().getByIdForShop(orderId, shopId)) {
            "订单补报缺少当前店铺订单 orderId=$orderId shopId=$shopId"
        }
        // The order set holds every order sharing this order's desk record plus the order itself;
        // an order without a desk record gives just its own id.
        val orderIds = currentOrder.deskRecordId
            ?.let { deskRecordId ->
                database.orderInfoDao().getByDeskRecordId(deskRecordId, shopId)
                    .mapNotNull(OrderInfoEntity::id)
                    .toSet()
            }
            .orEmpty() + orderId
        // Each plan must belong to this shop, and pendingMutationBlocksOrderReport decides from
        // its order list whether the report has to wait.
        plans.forEach { plan ->
            require(plan.getLongValue("shopId") == shopId) { "待确认计划店铺与存储键不一致 shopId=$shopId" }
            if (
                pendingMutationBlocksOrderReport(
                    orderIds,
                    plan.getJSONArray("orders")
                        ?.map { it.toString().toLong() }
                        ?.toSet()
                        .orEmpty()
                )
            ) {
                throw PendingLocalMutationException()
            }
        }
    }

    /**
     * The Long returned is the value of the final ShopDataScope.requireUnchanged call.
     */
    internal fun requireNoPendingDeskReport(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        deskId: Long
    ): Long = executionGate.withLifecycle {
        val shopId = token.shopId
        ShopDataScope.requireUnchanged(token)
        // Queued offline requests for this desk are flushed before pending plans are checked.
        OfflineMutationRequestQueue.flushForDesk(database, token, deskId)
        // A plan blocks the desk when its business scope names the desk, or when any of its orders
        // sits on the desk directly or through its desk record; order ids that do not parse are
        // skipped.
        protectedPendingPlans(database, shopId).firstOrNull { plan ->
            PendingMutationBusinessScope.deskIds(shopId, plan) { part, failure ->
                CoreLogger.e(
                    "ConfirmedMutation",
                    "desk scope isolated shopId=$shopId deskId=$deskId part=$part raw=${plan.toJSONString()}",
                    failure
                )
            }.contains(deskId) || (plan.getJSONArray("orders") ?: emptyList<Any>())
                .mapNotNull { it.toString().toLongOrNull() }
                .any { orderId ->
                    val order = database.orderInfoDao().getByIdForShop(orderId, shopId)
                    order?.deskId == deskId ||
                        order?.deskRecordId?.let { deskRecordId ->
                            database.deskRecordDao().getById(deskRecordId, shopId)?.deskId == deskId
                        } == true
                }
        }?.let { plan ->
            throw PendingLocalMutationException(
                IllegalStateException(
                    "关联桌态待提交 shopId=$shopId deskId=$deskId plan=${plan.toJSONString()}"
                )
            )
        }
        ShopDataScope.requireUnchanged(token)
    }

    /**
     * Callers must already be inside a database transaction; validate throws otherwise.
     */
    internal fun captureOrderProjectionPendingRows(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        includeOfflineRequests: Boolean = true,
        allowMatchingDeskEcho: Boolean = false
    ): OrderProjectionPendingRows {
        val shopId = token.shopId
        // Called before and after every query, including those run later through the returned
        // object, so a scope change or a closed transaction mid-read is detected.
        fun validate() {
            ShopDataScope.requireUnchanged(token)
            check(database.inTransaction()) {
                "待提交行保护必须接续原数据库事务 token=$token"
            }
        }
        validate()
        // Maps a label (the plan JSON or a synthetic order label) to the SQL queries whose rows
        // must stay unchanged.
        val protectedRows = linkedMapOf<String, List<String>>()
        // The guard and journal maps are filled only when allowMatchingDeskEcho is true and feed
        // the echo predicate below.
        val expectedDeskRows = linkedMapOf<String, MutableList<MutationRowGuard>>()
        val expectedDeskPlans = linkedMapOf<String, MutableList<MutationSqlPlan>>()
        // Storage keys of plans already covered by guard queries; the marker pass skips them. It
        // is filled only when echo matching is on, so otherwise those plans also get the synthetic
        // order rows.
        val currentPlanKeys = mutableSetOf<String>()
        (protectedPendingPlans(database, shopId) + if (
            includeOfflineRequests
        ) {
            // Offline queue plans are included unless the caller excluded them; only the plan part
            // of each pair is used.
            OfflineMutationRequestQueue.plans(database, shopId).map { it.second }
        } else {
            emptyList()
        }).forEach { plan ->
            try {
                val journal = decodeJournal(plan)
                val queries = journal.guards.map(MutationRowGuard::query)
                if (queries.isEmpty()) {
                    throw PendingLocalMutationException(
                        IllegalStateException(
                            "待确认业务缺少行范围，无法判定订单投影冲突 plan=${plan.toJSONString()}"
                        )
                    )
                }
                // Each guard query is run once to confirm it can execute; the rows are not kept
                // here.
                queries.forEach { query ->
                    sqlPort(database).query(query)
                }
                protectedRows[plan.toJSONString()] = queries
                // Every guard is registered under its query together with its whole journal, so
                // the echo check can test the occupancy of all guards of that plan.
                if (allowMatchingDeskEcho) {
                    journal.guards.forEach { guard ->
                        expectedDeskRows
                            .getOrPut(guard.query, ::mutableListOf)
                            .add(guard)
                        expectedDeskPlans
                            .getOrPut(guard.query, ::mutableListOf)
                            .add(journal)
                    }
                    plan.getString("storageKey")?.let(currentPlanKeys::add)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                CoreLogger.e(
                    "ConfirmedLocalMutation",
                    "pending protection isolated shopId=$shopId raw=${plan.toJSONString()}",
                    error
                )
            }
        }

        // Orders of entries not covered above that still need protection; ids that are non-numeric
        // or not positive are skipped.
        val protectedMarkerOrderIds = mutableSetOf<Long>()
        (
            database.coreKeyValueDao().getByKeyPrefix(key(shopId))
                .filter { it.key == key(shopId) || it.key.startsWith(key(shopId) + ":") } +
                if (includeOfflineRequests) {
                    OfflineMutationRequestQueue.entries(database, shopId)
                } else {
                    emptyList()
                }
            )
            .forEach { entity ->
                try {
                    // Entries whose shop id differs from the requested shop fail the require and
                    // are logged and skipped like other unreadable entries.
                    if (entity.key !in currentPlanKeys) {
                        val item = requireNotNull(JSON.parseObject(entity.value))
                        require(item.getLongValue("shopId") == shopId)
                        if (item.needsProtection()) {
                            item.getJSONArray("orders")?.forEach { order ->
                                order.toString().toLongOrNull()
                                    ?.takeIf { id -> id > 0 }
                                    ?.let(protectedMarkerOrderIds::add)
                            }
                        }
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    CoreLogger.e(
                        "ConfirmedLocalMutation",
                        "pending identity isolated shopId=$shopId key=${entity.key} raw=${entity.value}",
                        error
                    )
                }
            }
        // 仍受保护的订单连同其桌台记录和桌台一起列入保护行。
        protectedMarkerOrderIds.forEach { orderId ->
            protectedRows["order_patch_pending shopId=$shopId orderId=$orderId"] = listOf(
                "SELECT * FROM order_info WHERE id=${orderId} AND dept_id=${shopId}",
                "SELECT * FROM desk_record WHERE deptId=${shopId} AND id IN (SELECT desk_record_id FROM order_info WHERE id=${orderId} AND dept_id=${shopId})",
                "SELECT * FROM desk_info WHERE deptId=${shopId} AND id IN (SELECT deskId FROM desk_record WHERE deptId=${shopId} AND id IN (SELECT desk_record_id FROM order_info WHERE id=${orderId} AND dept_id=${shopId}))"
            )
        }
        // The returned object gets the protected rows, the validator, an echo predicate and a row
        // reader.
        val port = sqlPort(database)
        val rows = OrderProjectionPendingRows(
            protectedRows,
            ::validate,
            { query ->
                validate()
                // The echo predicate is true only when the query has guards, no journal registered
                // under it shows unexpected occupancy, and every guard matches the single-column
                // value of the single returned row; any other row shape passes null.
                val guards = expectedDeskRows[query]
                !guards.isNullOrEmpty() &&
                    (expectedDeskPlans[query] ?: emptyList()).none { journal ->
                        MutationDeskEchoPolicy.hasUnexpectedOccupancy(journal.guards, port)
                    } &&
                    guards.all { guard ->
                        MutationDeskEchoPolicy.matches(
                            guard,
                            port.query(query).singleOrNull()?.singleOrNull(),
                            port
                        )
                    }
            },
            { query ->
                validate()
                // Rows are serialized to JSON, with validation both before and after the read.
                JSON.toJSONString(port.query(query)).also { validate() }
            }
        )
        validate()
        return rows
    }

    /**
     * 在 apply 前后核对待提交行未被改变。
     */
    fun <T> withPendingRowsProtected(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        apply: () -> T
    ): T {
        // Protected rows are captured before apply runs, and after it returns they must be
        // confirmed unchanged before the result is handed back.
        val pending = captureOrderProjectionPendingRows(database, token)
        return apply().also { pending.requireUnchanged() }
    }

    /**
     * 单轮离线补报推进；队列全部排空时返回 true。
     */
    internal fun recoverOfflineRequests(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        validateExecution: () -> Unit
    ): Boolean = executionGate.withLifecycle {
        // Returns false without touching the queue when this device is not the host (including
        // when no provider is set) or the backend cannot be used.
        validateExecution()
        ShopDataScope.requireUnchanged(token)
        val isHost = OrderSyncBridge.isHostProvider?.invoke()
        if (isHost != true) return@withLifecycle false
        if (!CoreOnlineCapability.canUseBackend()) return@withLifecycle false
        // Only requests that do not depend on pending plans are flushed here; the result is true
        // exactly when no queued entry of the shop remains afterwards.
        OfflineMutationRequestQueue.flushIndependent(database, token, validateExecution)
        validateExecution()
        OfflineMutationRequestQueue.entries(database, token.shopId).isEmpty().also {
            validateExecution()
            ShopDataScope.requireUnchanged(token)
        }
    }

    /**
     * Does nothing before initialize; otherwise wakes the cache, recovery and offline workers and
     * both desk publication stores for this shop.
     */
    fun wakeUp(database: CoreRoomDatabase, token: ShopDataScopeToken) {
        if (applicationContext == null) return
        ShopDataScope.requirePublishedBinding(token)
        cacheWorker.request(database, token)
        recoveryWorker.request(database, token)
        offlineRecoveryWorker.request(database, token)
        DeskMutationPublicationStore.request(database, token)
        DeskViewPublicationStore.request(database, token)
    }

    /**
     * Returns false when a pass reports nothing more was recovered, and true when work had to be
     * deferred.
     */
    internal suspend fun recoverRound(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        validateExecution: () -> Unit
    ): Boolean {
        validateExecution()
        // The cache worker is woken first so markers left by earlier commits are processed.
        cacheWorker.request(database, token)
        // Keys already tried in this round; selection skips them, so each plan is attempted at
        // most once per round.
        val attemptedKeys = HashSet<String>()
        var deferred = false
        // Each pass handles one plan. The loop repeats while a pass succeeds without deferring; a
        // pass that throws goes to the failure callback, which sets deferred.
        while (true) {
            var failureToken: ShopDataScopeToken? = null
            val recovered = runMutationRecoveryPass({ failure ->
                deferred = true
                CoreLogger.e(
                    "ConfirmedMutation",
                    "recovery pass failed; retry after backoff " +
                        "shopId=${failureToken?.shopId} generation=${failureToken?.generation}",
                    failure
                )
            }) {
                executionGate.withLifecycle {
                    validateExecution()
                    ShopDataScope.requireUnchanged(token)
                    // Recorded so the failure log can show the shop and generation; it stays null
                    // if the pass failed before this line.
                    failureToken = token
                    val plans = protectedPendingPlans(database, token.shopId)
                    validateExecution()
                    val candidates = plans.map { plan ->
                        ConfirmedMutationRecoveryCandidate(
                            plan.planKey(),
                            decodeJournal(plan),
                            canAutomaticallyResume(plan)
                        )
                    }
                    val pendingIndex = selectConfirmedMutationRecoveryIndex(candidates, attemptedKeys)
                    // No eligible plan remains: the round is deferred, and the pass reports
                    // whether any plan could still resume later.
                    if (pendingIndex == null) {
                        deferred = true
                        return@withLifecycle candidates.any { it.canResume }
                    }
                    val plan = plans[pendingIndex]
                    val storageKey = candidates[pendingIndex].storageKey
                    attemptedKeys += storageKey
                    deferred = false
                    // If another path already registered this key, the plan is left to it and the
                    // pass still reports success, so the loop moves to the next key.
                    if (
                        !executionGate.serialized {
                            validateExecution()
                            ShopDataScope.requirePublishedBinding(token)
                            executingPlans.add(storageKey)
                        }
                    ) return@withLifecycle true
                    try {
                        // The plan is re-read from storage. A missing row means it was finished or
                        // archived meanwhile, and a read failure is logged and left for the next
                        // round.
                        val current = try {
                            database.coreKeyValueDao().getByKey(storageKey)
                                ?.let { entity -> decodePendingPlan(entity, token.shopId) }
                                ?: return@withLifecycle true
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            // 读取失败的计划留待下一轮处理。
                            logFailure("recovery_read", plan, error)
                            return@withLifecycle true
                        }
                        validateExecution()
                        // Runs only when the stored plan equals the one selected and may still
                        // resume; isExecuting is passed as false because this pass now owns the
                        // key.
                        if (current == plan && canAutomaticallyResume(current, false)) {
                            // A plan that still needs the backend is skipped while this device is
                            // not the host or the backend cannot be used; local-first plans and
                            // plans with a confirmed payment reversal remainder go on.
                            if (
                                !current.getBooleanValue("localFirst") &&
                                !hasConfirmedPaymentReversalRemainder(current) &&
                                pendingMutationNeedsBackend(
                                    current.getBooleanValue("dependenciesConfirmed"),
                                    current.getIntValue("completed"),
                                    current.getJSONArray("requests").size
                                ) &&
                                (OrderSyncBridge.isHostProvider?.invoke() != true ||
                                    !CoreOnlineCapability.canUseBackend())
                            ) return@withLifecycle true
                            // The plan is already stored, so the save-first step of finish is not
                            // repeated; true asks the commit to request a recovered local
                            // projection.
                            val commitCostMs = try {
                                finishWithoutSubmissionLock(
                                    database,
                                    current,
                                    token,
                                    true,
                                    validateExecution
                                )
                            } catch (error: Exception) {
                                // Failure handling matches runPrepared: archive when no downstream
                                // step is confirmed, otherwise save the error and keep the plan
                                // for the next round.
                                if (error is CancellationException) throw error
                                logFailure("recover", current, error)
                                if (error is OrderReportAcknowledgementPersistenceException) {
                                    current.put("remoteAcceptedLocalPending", true)
                                }
                                if (
                                    shouldArchiveHttpMutationFailure(
                                        error,
                                        current.getIntValue("completed"),
                                        current.getJSONArray("requests").size
                                    ) && !hasConfirmedMutationCompletion(current)
                                ) {
                                    current.put("error", error.toString())
                                    archiveFailedHttpPlan(database, token, current)
                                    return@withLifecycle true
                                }
                                if (hasConfirmedMutationCompletion(current)) {
                                    // 已有下游确认点：保留计划，下一轮从 completed 处继续。
                                    current.put("error", error.message.orEmpty())
                                    save(database, token, current)
                                    return@withLifecycle true
                                }
                                current.put("error", error.toString())
                                archiveFailedHttpPlan(database, token, current)
                                return@withLifecycle true
                            }
                            publishAfterCommit(database, current, token, commitCostMs)
                        }
                    } finally {
                        // The key is released whatever happened, so later rounds can select the
                        // plan again.
                        executingPlans -= storageKey
                    }
                    true
                }
            }
            // The round stops on the first pass that recovered nothing (false) or that deferred
            // (true); otherwise it continues with the next plan.
            validateExecution()
            if (!recovered) return false
            if (deferred) return true
        }
    }

    /**
     * Dispatches one captured request by its kind; returning normally means the downstream
     * confirmed it, and any exception leaves the plan's completed index unchanged.
     */
    internal fun submitCapturedRequest(
        database: CoreRoomDatabase,
        request: JSONObject,
        token: ShopDataScopeToken
    ) {
        ShopDataScope.requireUnchanged(token)
        when (val kind = request.getString("kind")) {
            "GOODS_STATUS" -> {
                val body = request.getJSONObject("body")
                require(request.getLongValue("shopId") == token.shopId)
                GoodsManageRepository.submitFrozenStatus(
                    GoodsStatusChangedItem(
                        GoodsStatusTargetType.valueOf(body.getString("targetType")),
                        body.getLongValue("targetId"),
                        body.getBooleanValue("enabled")
                    )
                )
            }

            "RECEPTION_PAY", "RECEPTION_MANUAL_FLOW" -> {
                require(request.getLongValue("shopId") == token.shopId)
                PaymentRemoteRepository.submitReceptionRequest(
                    request.getLongValue("orderId"),
                    token,
                    kind == "RECEPTION_MANUAL_FLOW"
                )
            }

            "PAYMENT_CANCEL" -> {
                require(request.getLongValue("shopId") == token.shopId)
                // A cancellation the master does not confirm fails with
                // PAYMENT_CANCEL_NOT_CONFIRMED.
                if (
                    !PaymentRemoteRepository.cancelPaymentOnMasterBlocking(
                        request.getLongValue("paymentId"),
                        token.shopId,
                        token,
                        database
                    )
                ) error("PAYMENT_CANCEL_NOT_CONFIRMED")
            }

            "CLOSE_ORDER" -> OrderCloseRemoteRepository.submit(request, token)

            "DESK" -> request.getJSONObject("body").let { body ->
                val desk = ConfirmedMutationRequestDecoder.desk(body.getJSONObject("desk"))
                val record = body.getJSONObject("record")
                    ?.let(ConfirmedMutationRequestDecoder::record)
                // A status string matching no remoteValue makes first throw
                // NoSuchElementException.
                val status = DeskStatusEnum.entries.first {
                    it.remoteValue == body.getString("status")
                }
                // A false result from the desk call is turned into a BUSINESS network exception,
                // so the step counts as not confirmed.
                if (
                    !DeskStatusRemoteRepository.changeDeskStatusInCurrentThread(
                        desk, status, record
                    )
                ) {
                    throw CoreNetworkException(
                        type = CoreNetworkErrorType.BUSINESS,
                        reason = "桌台接口未确认业务变更",
                        userMessage = CoreText.resource(com.selvero.xyxpos.corebase.R.string.core_base_request_failed)
                    )
                }
            }

            "INVENTORY" -> {
                val inventory = ConfirmedMutationRequestDecoder.inventory(
                    request.getJSONObject("body")
                )
                // SPECIFICATION is shortened to SPEC in the gate key; for shop 12 and item 34 the
                // key is "inventory:12:SPEC:34", so concurrent writes to the same item are run one
                // at a time by the gate.
                val resource = when (val type = inventory.type.value) {
                    "SPECIFICATION" -> "SPEC"
                    else -> type
                }
                BusinessObjectNetworkGate.run(
                    "inventory:${token.shopId}:$resource:${inventory.id}"
                ) {
                    GoodsManageRepository.submitFrozenInventory(inventory)
                }
            }

            "ORDER" -> {
                // The captured order body is submitted under the per-order submission lock; any
                // result other than SYNCED is thrown with the result message.
                val result = OrderReportRemoteRepository.withSubmissionLockBlocking(
                    request.getLongValue("orderId"),
                    token
                ) {
                    OrderReportRemoteRepository.submitCapturedSubmission(
                        database,
                        request.getString("body"),
                        token
                    )
                }
                if (result.result != OrderReportSyncResult.SYNCED) {
                    throw CoreNetworkException(
                        type = CoreNetworkErrorType.BUSINESS,
                        reason = result.message
                    )
                }
            }

            "PATCH" -> OrderPatchRemoteRepository.submit(request, token)

            else -> error("待确认业务包含未知接口类型")
        }
    }

    /**
     * Refuses a second concurrent run of the same plan key, saves the whole plan before any remote
     * request starts, and releases the key when done.
     */
    private fun finish(
        database: CoreRoomDatabase,
        plan: JSONObject,
        token: ShopDataScopeToken,
        publishLocalProjection: Boolean = false,
        validateExecution: () -> Unit = {}
    ): Long {
        validateExecution()
        val identity = plan.planKey()
        check(executingPlans.add(identity)) { "同一业务计划已经执行 identity=$identity" }
        try {
            // 先保存完整计划，再允许任何远端请求开始。
            save(database, token, plan)
            return finishWithoutSubmissionLock(
                database,
                plan,
                token,
                publishLocalProjection,
                validateExecution
            )
        } finally {
            executingPlans -= identity
        }
    }

    /**
     * Used by finish and directly by recovery, where the caller has already stored the plan and
     * registered its key.
     */
    private fun finishWithoutSubmissionLock(
        database: CoreRoomDatabase,
        plan: JSONObject,
        token: ShopDataScopeToken,
        publishLocalProjection: Boolean,
        validateExecution: () -> Unit
    ): Long = CoreFlowTrace.sync(
        "mutation.finish",
        "completionId=${plan.getString("completionId")} shopId=${token.shopId} recovery=$publishLocalProjection"
    ) {
        finishTraced(database, plan, token, publishLocalProjection, validateExecution)
    }

    /** 依次确认下游请求，再在一个本地事务内应用计划并清除待提交记录；返回本地提交耗时（毫秒）。 */
    private fun finishTraced(
        database: CoreRoomDatabase,
        plan: JSONObject,
        token: ShopDataScopeToken,
        publishLocalProjection: Boolean,
        validateExecution: () -> Unit
    ): Long {
        // The plan must belong to the token's shop, and the scope must be unchanged before any
        // request is sent.
        validateExecution()
        CoreFlowTrace.current()?.event(
            "mutation.finish.begin",
            "completionId=${plan.getString("completionId")} completed=${plan.getIntValue("completed")} requests=${plan.getJSONArray("requests").size}"
        )
        require(plan.getLongValue("shopId") == token.shopId) { "待确认业务店铺不匹配" }
        ShopDataScope.requireUnchanged(token)
        // With short-circuit evaluation the payment reversal check only runs when the plan is not
        // already local-first; when it holds, the flag is also written into the plan.
        var localFirst = plan.getBooleanValue("localFirst") ||
            hasConfirmedPaymentReversalRemainder(plan).also { paymentReversalOwnsPending ->
                if (paymentReversalOwnsPending) plan.put("localFirst", true)
            }

        // 允许离线时，传输失败改为本地优先；其它失败原样抛出。
        fun deferTransportFailure(failure: Exception) {
            // With offline allowed, a transport failure switches the plan to local-first and saves
            // it, and the caller continues toward the local commit; other failures, or any failure
            // without offline permission, propagate.
            if (plan.getBooleanValue("allowOffline") && failure.isBackendTransportFailure()) {
                requireAuthority(database, plan, token)
                logFailure("offline_fallback", plan, failure)
                localFirst = true
                plan.put("localFirst", true)
                save(database, token, plan)
                return
            }
            throw failure
        }

        val requests = plan.getJSONArray("requests")!!
        // Earlier queued requests the plan depends on are flushed once, before its own requests.
        // dependenciesConfirmed becomes false if that flush fell back to local-first, so a later
        // online run flushes again.
        if (requests.isNotEmpty() && !localFirst && !plan.getBooleanValue("dependenciesConfirmed")) {
            CoreFlowTrace.current()?.event("mutation.flush_dependencies.begin")
            try {
                OfflineMutationRequestQueue.flushBefore(database, token, decodeJournal(plan))
            } catch (error: Exception) {
                deferTransportFailure(error)
            }
            plan.put("dependenciesConfirmed", !localFirst)
            CoreFlowTrace.current()?.event("mutation.flush_dependencies.end")
            save(database, token, plan)
        }
        // The authority is checked before counting how many requests to send.
        requireAuthority(database, plan, token)
        // A local-first plan sends no requests here; all of them go to the offline queue at
        // commit.
        val targetCompleted = if (localFirst) {
            0
        } else {
            requests.size
        }
        // The original baseline is checked only before the first request, and not when the remote
        // side already accepted the change.
        if (
            targetCompleted > 0 &&
            plan.getIntValue("completed") == 0 &&
            !plan.getBooleanValue("remoteAcceptedLocalPending")
        ) {
            MutationSqlJournal(sqlPort(database)).requireOriginalBaseline(
                decodeJournal(plan)
            )
        }
        // The loop resumes at the stored completed index; with 3 requests and completed = 1 it
        // sends indexes 1 and 2.
        for (index in plan.getIntValue("completed") until targetCompleted) {
            validateExecution()
            val request = requests.getJSONObject(index)
            // A desk request already covered by a confirmed settlement is counted as completed
            // without being sent; its desk report is sent after the local commit.
            if (OrderSettlementDeskPolicy.hasConfirmedDeskRemainder(
                    requests.filterIsInstance<JSONObject>(),
                    index,
                    token.shopId
                )
            ) {
                plan.put("completed", index + 1)
                save(database, token, plan)
                CoreLogger.i(
                    "ConfirmedMutation",
                    "结算桌态改由本地提交后上报 shopId=${token.shopId} " +
                        "request=$request"
                )
            } else {
                val requestStart = System.nanoTime()
                CoreFlowTrace.current()?.event(
                    "mutation.request.begin",
                    "completionId=${plan.getString("completionId")} index=$index total=${requests.size} kind=${request.getString("kind")} targetId=${(request["body"] as? JSONObject)?.get("id")} orderId=${request["orderId"]}"
                )
                // The authority is checked before every request, since it may change between
                // requests.
                requireAuthority(database, plan, token)
                try {
                    executeNetwork { submitCapturedRequest(database, request, token) }
                } catch (error: Exception) {
                    // After a transport fallback the loop stops and completed stays at this index;
                    // the unsent requests from here on are queued at commit.
                    deferTransportFailure(error)
                    break
                }
                // Progress is saved after each confirmed request, so a crash resumes at the next
                // index instead of resending: when the second of three requests fails, completed
                // stays at 1.
                plan.put("completed", index + 1)
                CoreFlowTrace.current()?.event(
                    "mutation.request.confirmed",
                    "index=$index costMs=${(System.nanoTime() - requestStart) / 1_000_000}"
                )
                save(database, token, plan)
                CoreLogger.perf(
                    "MutationTiming",
                    "phase=backend_confirm kind=${request.getString("kind")} costMs=${(System.nanoTime() - requestStart) / 1_000_000}"
                )
                // Once a payment reversal remainder is confirmed, the plan becomes local-first and
                // the remaining requests are left for the offline queue.
                if (hasConfirmedPaymentReversalRemainder(plan)) {
                    localFirst = true
                    plan.put("localFirst", true)
                    save(database, token, plan)
                    CoreFlowTrace.current()?.event(
                        "mutation.payment_confirmed_report_deferred",
                        "completionId=${plan.getString("completionId")} shopId=${token.shopId} completed=${index + 1} requests=${requests.size}"
                    )
                    break
                }
            }
        }
        val commitStart = System.nanoTime()
        CoreFlowTrace.current()?.event("mutation.formal_commit.begin")
        // Everything below runs in one shop-scoped transaction: applying the journal, recording
        // publications, marking orders, queueing requests, writing the marker and deleting the
        // plan.
        ShopScopedDatabaseTransaction.run(database, token, validateExecution) {
            requireAuthority(database, plan, token)
            // 保存提交开始时的权威与主从事实，事务末尾再与当前状态比对。
            val committedAuthority = plan.getString("authority")
            val committedSlave = plan.getBooleanValue("slave")
            // Unless the plan is payment-neutral, every order must pass the payment mutation
            // barrier inside this transaction before the journal is applied.
            if (!plan.getBooleanValue("paymentNeutral")) {
                plan.getJSONArray("orders")
                    .map { it.toString().toLong() }
                    .forEach { orderId ->
                        OrderPaymentMutationBarrierStore.requireMutableInCurrentTransaction(
                            database, token, orderId
                        )
                    }
            }
            val journal = decodeJournal(plan)
            // The stored statements are applied to the local tables here.
            MutationSqlJournal(sqlPort(database)).apply(journal)
            plan.getString("diningQueueTicketId")?.let { ticketId ->
                DiningQueueRepository.publishSeated(database, token, ticketId)
            }
            // Orders named in any request's kitchenOwnershipOrderIds are rebound once each in the
            // kitchen state store.
            val committedRequests = requests.filterIsInstance<JSONObject>()
            val kitchenOrders = committedRequests.flatMap { request ->
                request.getJSONArray("kitchenOwnershipOrderIds")
                    ?.map { order -> order.toString().toLong() }
                    .orEmpty()
            }.distinct()
            if (kitchenOrders.isNotEmpty()) {
                KdsStateStore.rebindForOrdersInTransaction(database, token, kitchenOrders)
            }
            // A desk view publication is recorded only when a guard on desk_info or desk_record
            // has different before and after values.
            if (
                journal.guards.any { guard ->
                    guard.before != guard.after &&
                        (guard.query.contains(" FROM \"desk_info\" WHERE ") ||
                            guard.query.contains(" FROM \"desk_record\" WHERE "))
                }
            ) {
                DeskViewPublicationStore.recordInTransaction(database, token)
            }
            DeskMutationPublicationStore.recordInTransaction(database, token, requests)
            plan.getJSONArray("deskPublications")?.let { publications ->
                DeskMutationPublicationStore.recordInTransaction(
                    database, token, publications
                )
            }
            // Each plan order must still exist, or the commit fails. Every order is marked for
            // sync; only orders with a confirmed order request in a non-local-first plan are
            // marked reported, with a null revision recorded as 0.
            plan.getJSONArray("orders")
                .map { it.toString().toLong() }
                .forEach { orderId ->
                    val order = requireNotNull(database.orderInfoDao().getByIdForShop(orderId, token.shopId))
                    database.orderInfoDao().markSyncRequired(order)
                    if (
                        !localFirst &&
                        hasConfirmedOrderRequest(requests, orderId)
                    ) {
                        OrderReportStatusStore.markReported(
                            database,
                            orderId,
                            token
                        )
                        OrderProcessStore.recordBackendConfirmation(
                            database,
                            orderId,
                            order.revision ?: 0,
                            token
                        )
                    }
                    // Locally stored void data is deleted only when the plan was not local-first.
                    if (!localFirst) {
                        OrderVoidStore.deleteLocallyInCurrentTransaction(
                            database,
                            orderId,
                            token
                        )
                    }
                }
            if (localFirst && requests.isNotEmpty()) {
                // 本地优先：剩余请求与本地提交在同一事务内登记到离线队列。
                OfflineMutationRequestQueue.enqueueCommitted(database, plan, token)
            }
            // When the authority or host/slave role differs from the value stored in the plan,
            // AuthorityPending is thrown before the marker is written and the plan row deleted.
            if (
                JSON.toJSONString(GoodsInventoryWriteAuthorityRegistry.currentAuthority(token.shopId)) !=
                committedAuthority ||
                (OrderSyncBridge.isHostProvider?.invoke() == false) != committedSlave
            ) {
                throw AuthorityPending()
            }
            // One refresh marker per shop, replaced on every commit; settled desk order ids from
            // an earlier marker are merged in, so ids not yet processed carry over.
            val refreshKey = confirmedMutationCacheRefreshKey(token.shopId)
            val marker = JSONObject()
            marker["shopId"] = token.shopId
            marker["completionId"] = plan.getString("completionId")
            marker["sourcePlanKey"] = plan.planKey()
            marker["orders"] = plan.getJSONArray("orders")
            val previousMarker = database.coreKeyValueDao().getByKey(refreshKey)?.value
            val settledOrderIds = OrderSettlementDeskPolicy.settledOrders(committedRequests, token.shopId)
                .map { it.getLongValue("id") }
            marker["settlementDeskOrderIds"] = OrderSettlementDeskPolicy.mergePendingOrderIds(
                previousMarker,
                settledOrderIds,
                token.shopId
            ) { raw, failure ->
                logFailure(
                    "settlement_desk_marker",
                    JSONObject().also {
                        it["shopId"] = token.shopId
                        it["marker"] = raw
                    },
                    failure
                )
            }
            // A fresh version on every write lets a reader tell a replaced marker from the one it
            // read.
            marker["version"] = UUID.randomUUID().toString()
            // The projection flag takes this run's flag together with the previous marker, so an
            // earlier pending projection request is kept.
            marker["publishLocalProjection"] =
                requiresRecoveredLocalProjection(publishLocalProjection, previousMarker)
            database.coreKeyValueDao().insertOrReplace(
                CoreKeyValueEntity(refreshKey, marker.toJSONString())
            )
            // The plan row, and its archive row if it came from the retry archive, are deleted in
            // the same transaction that applies its statements.
            database.coreKeyValueDao().deleteByKey(plan.planKey())
            plan.getString("retryArchiveKey")?.let { archiveKey ->
                require(archiveKey.startsWith("failed_http_mutation:${token.shopId}:"))
                database.coreKeyValueDao().deleteByKey(archiveKey)
            }
        }
        // Returns only the local commit time in milliseconds, not the time spent on requests.
        return (System.nanoTime() - commitStart) / 1_000_000
    }

    /**
     * Every step runs after the commit and only logs its failures; none of them undoes the
     * committed data.
     */
    private fun publishAfterCommit(
        database: CoreRoomDatabase,
        plan: JSONObject,
        token: ShopDataScopeToken,
        commitCostMs: Long
    ) {
        // 单步发布失败只记录并唤醒恢复，不影响其余步骤。
        fun publishStep(name: String, publish: () -> Unit) {
            try {
                publish()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                logFailure("post_commit_$name", plan, error)
                wakeUp(database, token)
            }
        }

        // A local-first plan with requests left them in the offline queue, so the workers are
        // woken to send them.
        if (plan.getBooleanValue("localFirst") && plan.getJSONArray("requests").isNotEmpty()) {
            // 本地优先计划仍有待上报请求，唤醒后台投递。
            wakeUp(database, token)
        }
        publishStep("timing") {
            CoreLogger.perf("MutationTiming", "phase=formal_commit costMs=$commitCostMs")
            CoreFlowTrace.current()?.event("mutation.formal_commit.end", "costMs=$commitCostMs")
        }
        publishStep("cache") {
            cacheWorker.request(database, token)
        }
        publishStep("desk_view") {
            DeskViewPublicationStore.request(database, token)
        }
        publishStep("desk_publication") {
            DeskMutationPublicationStore.request(database, token)
        }
        // The inventory report runs only when the plan changed inventory or carried an INVENTORY
        // request.
        if (
            !plan.getBooleanValue("inventoryChanged") &&
            plan.getJSONArray("requests").none { request ->
                (request as? JSONObject)?.getString("kind") == "INVENTORY"
            }
        ) return
        // A failure here is logged without waking recovery, unlike the steps above.
        try {
            GoodsInventoryReportManager.enqueueOriginalReport(
                database,
                token,
                "inventory_mutation_confirmed"
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            logFailure("inventory_report_wakeup", plan, error)
        }
    }

    /**
     * Replaces the shop's refresh marker with one for this order alone, keeps pending settlement
     * ids from the previous marker, forces the local projection flag, and wakes the cache worker
     * once the transaction returns.
     */
    fun deferCommittedViewRefresh(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        orderId: Long
    ) {
        ShopScopedDatabaseTransaction.run(database, token, {}) {
            val refreshKey = confirmedMutationCacheRefreshKey(token.shopId)
            val marker = JSONObject()
            marker["shopId"] = token.shopId
            marker["orders"] = listOf(orderId)
            marker["settlementDeskOrderIds"] = OrderSettlementDeskPolicy.mergePendingOrderIds(
                database.coreKeyValueDao().getByKey(refreshKey)?.value,
                emptyList(),
                token.shopId
            ) { raw, failure ->
                logFailure(
                    "settlement_desk_marker",
                    JSONObject().also {
                        it["shopId"] = token.shopId
                        it["marker"] = raw
                    },
                    failure
                )
            }
            marker["version"] = UUID.randomUUID().toString()
            marker["publishLocalProjection"] = true
            database.coreKeyValueDao().insertOrReplace(
                CoreKeyValueEntity(refreshKey, marker.toJSONString())
            )
        }
        cacheWorker.request(database, token)
    }

    /**
     * 处理已提交计划留下的缓存刷新标记；失败时返回 false，标记保留待下一轮。
     */
    private fun refreshPendingCache(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        validateExecution: () -> Unit
    ): Boolean = try {
        // refreshConfirmedMutationCache receives four callbacks: refreshing views, sending
        // settlement desk reports, and logging a bad marker.
        ShopDataScope.requireUnchanged(token)
        refreshConfirmedMutationCache(
            database,
            token,
            validateExecution,
            { markerPublishesProjection: Boolean ->
                refreshCommittedMutationViews(
                    {
                        GoodsInventoryManager.refreshCache(database, token, validateExecution)
                    },
                    {
                        // The recovered local projection is published only when the marker asks
                        // for it, and must report that every notification completed.
                        if (markerPublishesProjection) {
                            validateExecution()
                            check(OrderSyncBridge.publishRecoveredLocalProjection(token)) {
                                "恢复后的本地页面通知未全部完成"
                            }
                        }
                    }
                )
            },
            { orderIds ->
                validateExecution()
                // The desk cache is cleared only when there are settled orders to report.
                if (orderIds.isNotEmpty()) DeskInfoUtil.clearCache()
                // 单个订单登记失败不影响其余订单，最后统一报告。
                val failures = mutableListOf<Exception>()
                // Each order is reported on its own; a false enqueue result fails that order, and
                // all failures are reported together by requireComplete.
                orderIds.forEach { orderId ->
                    try {
                        check(
                            DeskStatusReportQueue.enqueueCurrentForOrder(orderId, token, database)
                        ) {
                            "结算已提交，桌态通知登记失败 " +
                                "shopId=${token.shopId} orderId=$orderId"
                        }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        CoreLogger.e(
                            "ConfirmedMutation",
                            "结算桌态登记失败 shopId=${token.shopId} orderId=$orderId",
                            error
                        )
                        failures += error
                    }
                }
                SyncFailureIsolation.requireComplete(failures)
            },
            { markerRaw, failure ->
                logFailure(
                    "cache_refresh",
                    JSONObject().also {
                        it["shopId"] = token.shopId
                        it["marker"] = markerRaw
                    },
                    failure
                )
            }
        )
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Any other failure is logged and turned into false.
        CoreLogger.e(
            "ConfirmedMutation",
            "cache refresh deferred shopId=${token.shopId} " +
                "generation=${token.generation}",
            error
        )
        false
    }

    /**
     * By default a plan whose key is in executingPlans is treated as running.
     */
    private fun canAutomaticallyResume(
        plan: JSONObject,
        isExecuting: Boolean = plan.planKey() in executingPlans
    ): Boolean = isConfirmedMutationAutomaticallyResumable(plan, isExecuting) { failure ->
        logFailure("recovery_eligibility", plan, failure)
    }

    /**
     * The plan JSON and the stack trace are logged separately in chunks of at most 450 characters;
     * 1000 characters give chunks 1/3, 2/3 and 3/3 of 450, 450 and 100.
     */
    internal fun logFailure(phase: String, plan: JSONObject, failure: Throwable) {
        val prefix = "phase=$phase shopId=${plan.getLongValue("shopId")} " +
            "completionId=${plan.getString("completionId")}"
        val writer = StringWriter()
        failure.printStackTrace(PrintWriter(writer))
        listOf("plan" to plan.toJSONString(), "stack" to writer.toString())
            .forEach { (diagnostic, text) ->
                // 分块输出，且不在代理对中间截断。
                val chunks = buildList {
                    var index = 0
                    while (index < text.length) {
                        var end = minOf(index + 450, text.length)
                        // When a cut would fall between a high and a low surrogate, the chunk ends
                        // one character earlier so the pair stays together.
                        if (
                            end < text.length &&
                            Character.isHighSurrogate(text[end - 1]) &&
                            Character.isLowSurrogate(text[end])
                        ) {
                            end--
                        }
                        add(text.substring(index, end))
                        index = end
                    }
                }
                chunks.forEachIndexed { zeroBased, chunk ->
                    CoreLogger.e(
                        "ConfirmedMutation",
                        "$prefix $diagnostic chunk=${zeroBased + 1}/${chunks.size}\n$chunk"
                    )
                }
            }
    }

    /**
     * On the host an unavailable authority always defers the plan; a slave device continues past
     * that check.
     */
    private fun requireAuthority(
        database: CoreRoomDatabase,
        plan: JSONObject,
        token: ShopDataScopeToken
    ) {
        ShopDataScope.requireUnchanged(token)
        val authority = GoodsInventoryWriteAuthorityRegistry.currentAuthority(token.shopId)
        val isSlave = OrderSyncBridge.isHostProvider?.invoke() == false
        if (!isSlave && authority is GoodsInventoryWriteAuthority.Unavailable) {
            throw AuthorityPending()
        }
        // Matching authority and role mean there is nothing to migrate.
        val authorityJson = JSON.toJSONString(authority)
        if (
            authorityJson == plan.getString("authority") &&
            isSlave == plan.getBooleanValue("slave")
        ) return
        // 权威变化时，只有本地基线仍可应用才允许改记到新权威下。
        val journal = MutationSqlJournal(sqlPort(database))
        val storedJournal = decodeJournal(plan)
        // While requests remain unsent the rows must still hold their original values; once every
        // request is confirmed the journal only needs to be applicable.
        if (plan.getIntValue("completed") < plan.getJSONArray("requests").size) {
            journal.requireOriginalBaseline(storedJournal)
        } else {
            journal.requireApplicableBaseline(storedJournal)
        }
        // The authority and role are read again after the baseline check; only if both are still
        // the values seen at the start is the plan re-recorded under them and saved.
        if (
            GoodsInventoryWriteAuthorityRegistry.currentAuthority(token.shopId) == authority &&
            (OrderSyncBridge.isHostProvider?.invoke() == false) == isSlave
        ) {
            plan.put("authority", authorityJson)
            plan.put("slave", isSlave)
            save(database, token, plan)
            return
        }
        throw AuthorityPending()
    }

    /** 支付成功后在调用方事务内把订单与桌态补报登记到离线队列。 */
    internal fun enqueueCommittedPaymentReport(
        database: CoreRoomDatabase,
        orderId: Long,
        commandId: String,
        token: ShopDataScopeToken
    ) {
        // Requires an open transaction and local order authority, so the queued report commits or
        // rolls back with the caller's payment write.
        check(database.inTransaction())
        check(
            OrderSyncBridge.resolveOrderMutationAuthority(token) ==
                OrderMutationAuthorityMode.LOCAL_AUTHORITY
        ) { "MASTER_CHANGED" }
        val bundle = requireNotNull(
            LocalTableOrderRepository(databaseProvider = { database })
                .loadOrderReportingBundle(orderId, token)
        )
        val rows = PreparedMutationRows(sqlPort(database))
        // The order, desk record and desk are added with the same entity as both arguments of put.
        PreparedOrderRows.put(rows, bundle.order, bundle.order)
        val order = OrderReportRemoteRepository.prepareSubmission(database, bundle, token)
        val requests = JSONArray().apply {
            add(
                JSONObject().also {
                    it["kind"] = "ORDER"
                    it["orderId"] = orderId
                    it["body"] = order.body
                }
            )
            val deskRecord = bundle.deskRecord
            if (deskRecord != null) {
                val desk = DeskOrderOccupancyPolicy.currentDesk(
                    database, deskRecord, token.shopId
                )
                if (desk != null) {
                    PreparedOrderRows.put(rows, deskRecord, deskRecord)
                    PreparedOrderRows.put(rows, desk, desk)
                    // A desk request is added only when the order has a desk record and a current
                    // desk exists for it.
                    add(PreparedDeskWritePlanner.request(desk, deskRecord, token))
                }
            }
        }
        val prepared = encodePlan(rows.build(), requests, token.shopId)
        // The completion id comes from the command id, so the same payment command always yields
        // the same plan key.
        prepared["completionId"] = "payment_$commandId"
        // The plan goes straight to the offline queue; nothing is sent from this method.
        prepared["localFirst"] = true
        OfflineMutationRequestQueue.enqueueCommitted(database, prepared, token)
    }

    /**
     * Authority and role are read at encode time; runPrepared later replaces the authority with
     * its own earlier capture.
     */
    private fun encodePlan(
        journal: MutationSqlPlan,
        requests: JSONArray,
        shopId: Long
    ): JSONObject = JSONObject().also { plan ->
        plan["shopId"] = shopId
        plan["authority"] =
            JSON.toJSONString(GoodsInventoryWriteAuthorityRegistry.currentAuthority(shopId))
        plan["slave"] = OrderSyncBridge.isHostProvider?.invoke() == false
        plan["requests"] = requests
        plan["completed"] = 0
        // Order ids come only from ORDER, PATCH and CLOSE_ORDER requests, using affectedOrderIds
        // when present and otherwise a positive orderId.
        plan["orders"] = requests
            .mapNotNull { it as? JSONObject }
            .filter { it.getString("kind") in setOf("ORDER", "PATCH", "CLOSE_ORDER") }
            .flatMap { request ->
                request.getJSONArray("affectedOrderIds")?.map { it.toString().toLong() }
                    ?: listOfNotNull(
                        request.getLong("orderId")?.takeIf { it > 0 }
                    )
            }
            .distinct()
        plan["statements"] = journal.statements
        plan["guards"] = journal.guards.map { guard ->
            JSONObject().also {
                it["query"] = guard.query
                it["before"] = guard.before
                it["after"] = guard.after
            }
        }
    }

    /**
     * Reverses the statements and guards fields that encodePlan wrote.
     */
    internal fun decodeJournal(plan: JSONObject): MutationSqlPlan = MutationSqlPlan(
        statements = plan.getJSONArray("statements").map(Any::toString),
        guards = plan.getJSONArray("guards").map { item ->
            val guard = item as JSONObject
            MutationRowGuard(
                query = guard.getString("query"),
                before = guard.getString("before"),
                after = guard.getString("after")
            )
        }
    )

    /**
     * Each save writes the whole plan in its own shop-scoped transaction under planKey, replacing
     * the previous row of the same plan.
     */
    private fun save(database: CoreRoomDatabase, token: ShopDataScopeToken, plan: JSONObject) {
        require(plan.getLongValue("shopId") == token.shopId)
        ShopDataScope.requireUnchanged(token)
        CoreFlowTrace.sync(
            "mutation.persist_plan",
            "completionId=${plan.getString("completionId")} completed=${plan.getIntValue("completed")}"
        ) {
            ShopScopedDatabaseTransaction.run(database, token, {}) {
                database.coreKeyValueDao().insertOrReplace(
                    CoreKeyValueEntity(plan.planKey(), plan.toJSONString())
                )
            }
        }
    }

    private fun key(shopId: Long): String = PREFIX + shopId

    /**
     * A storageKey set by decodePendingPlan wins and must stay within this shop's prefix;
     * otherwise the key is built from completionId, e.g. shop 12 and id abc give
     * "pending_confirmed_mutation:12:operation:abc".
     */
    private fun JSONObject.planKey(): String {
        val prefix = key(getLongValue("shopId"))
        getString("storageKey")?.let { storageKey ->
            require(storageKey == prefix || storageKey.startsWith("$prefix:"))
            return storageKey
        }
        val completionId = requireNotNull(getString("completionId"))
        return "$prefix:operation:$completionId"
    }

    /**
     * 已被下游确认、但仍处于待提交或归档重试中的作废订单。
     */
    fun pendingVoidOrderIds(shopId: Long): Set<Long> {
        // Reads both pending plans and archived failed-HTTP plans, and looks only at ORDER
        // requests within the confirmed "completed" prefix.
        val database = CoreDatabaseManager.database
        ShopDataScope.requireUnchanged(shopId)
        return (pendingPlans(database, shopId) + failedHttpPlans(database, shopId)).mapNotNull { plan ->
            try {
                val requests = plan.getJSONArray("requests")
                // 只看已确认的请求。
                requests
                    .take(plan.getIntValue("completed"))
                    .filterIsInstance<JSONObject>()
                    .filter { it.getString("kind") == "ORDER" }
                    .mapNotNull { request ->
                        val orderInfo = JSON.parseObject(request.getString("body"))
                            .getJSONObject("orderInfo")
                        // An order counts only when its deptId matches the shop and its status is
                        // VOID.
                        val orderId = orderInfo.getLong("id")
                            ?.takeIf {
                                orderInfo.getLongValue("deptId") == shopId &&
                                    orderInfo.getString("orderStatus") == "VOID"
                            }
                            ?: return@mapNotNull null
                        if (plan.getString("retryArchiveKey") != null) {
                            val order = database.orderInfoDao().getByIdForShop(orderId, shopId)
                            // 归档重试只在本地订单仍为 INIT 且修订正好相差一时计入。
                            if (
                                order == null ||
                                order.orderStatus != "INIT" ||
                                (order.revision ?: 0) + 1 !=
                                orderInfo.getIntValue("revision")
                            ) return@mapNotNull null
                        }
                        orderId
                    }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A plan that cannot be read is logged and contributes no ids.
                logFailure("void_visibility", plan, error)
                null
            }
        }.flatten().toSet()
    }

    /**
     * Each archived plan gets its retryArchiveKey, which the commit later deletes with the plan.
     */
    private fun failedHttpPlans(
        database: CoreRoomDatabase,
        shopId: Long
    ): List<JSONObject> = database.coreKeyValueDao()
        .getByKeyPrefix("failed_http_mutation:$shopId:")
        .mapNotNull { entity ->
            try {
                val item = requireNotNull(JSON.parseObject(entity.value))
                require(item.getLongValue("shopId") == shopId)
                requireNotNull(item.getJSONArray("requests"))
                item["retryArchiveKey"] = entity.key
                item
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                CoreLogger.e(
                    "ConfirmedMutation",
                    "HTTP retry archive invalid shopId=$shopId key=${entity.key} raw=${entity.value}",
                    error
                )
                null
            }
        }

    /**
     * The archive key uses the completion id, or a random UUID when none is set; writing the
     * archive and deleting the pending row share one transaction.
     */
    private fun archiveFailedHttpPlan(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        plan: JSONObject
    ) {
        val shopId = plan.getLongValue("shopId")
        require(shopId == token.shopId)
        ShopScopedDatabaseTransaction.run(database, token, {}) {
            database.coreKeyValueDao().insertOrReplace(
                CoreKeyValueEntity(
                    key = "failed_http_mutation:$shopId:${plan.getString("completionId") ?: UUID.randomUUID()}",
                    value = plan.toJSONString()
                )
            )
            database.coreKeyValueDao().deleteByKey(plan.planKey())
        }
    }

    /**
     * A plan counts as running when its stored or derived storage key is in executingPlans.
     */
    private fun JSONObject.needsProtection(): Boolean {
        val storageKey = getString("storageKey") ?: getString("completionId")?.let { completionId ->
            key(getLongValue("shopId")) + ":operation:$completionId"
        }
        return confirmedMutationNeedsProtection(
            this,
            storageKey != null && storageKey in executingPlans
        ) { failure -> logFailure("protection_eligibility", this, failure) }
    }

    /**
     * Only plans that still need protection take part in conflict and report checks.
     */
    private fun protectedPendingPlans(
        database: CoreRoomDatabase,
        shopId: Long
    ): List<JSONObject> = pendingPlans(database, shopId).filter { it.needsProtection() }

    /**
     * Rows that fail decoding are logged and skipped, so one damaged plan does not hide the
     * others.
     */
    private fun pendingPlans(
        database: CoreRoomDatabase,
        shopId: Long
    ): List<JSONObject> = database.coreKeyValueDao().getByKeyPrefix(key(shopId))
        .filter {
            it.key == key(shopId) || it.key.startsWith(key(shopId) + ":")
        }
        .mapNotNull { entity ->
            try {
                decodePendingPlan(entity, shopId)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                logFailure(
                    "pending_isolated",
                    JSONObject().also {
                        it["shopId"] = shopId
                        it["storageKey"] = entity.key
                        it["raw"] = entity.value
                    },
                    error
                )
                null
            }
        }

    /**
     * A plan is accepted only with the shop prefix, a matching shopId, at least one non-blank
     * guard, a requests array, positive order ids and completed within 0..requestCount (0 to 3 for
     * three requests); its storage key is attached and failures are logged and rethrown.
     */
    private fun decodePendingPlan(entity: CoreKeyValueEntity, shopId: Long): JSONObject = try {
        require(entity.key == key(shopId) || entity.key.startsWith(key(shopId) + ":"))
        val item = requireNotNull(JSON.parseObject(entity.value))
        item.remove("review")
        require(item.getLongValue("shopId") == shopId)
        val journal = decodeJournal(item)
        require(journal.guards.isNotEmpty()) { "待确认计划缺少保护范围" }
        require(journal.guards.all { guard -> guard.query.isNotBlank() })
        requireNotNull(item.getJSONArray("requests"))
        item.getJSONArray("orders")?.forEach { order ->
            require(order.toString().toLong() > 0)
        }
        val requestCount = item.getJSONArray("requests").size
        require(
            item.getIntValue("completed") in 0..requestCount
        )
        item["storageKey"] = entity.key
        item
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        logFailure(
            "pending_decode",
            JSONObject().also {
                it["shopId"] = shopId
                it["storageKey"] = entity.key
                it["raw"] = entity.value
            },
            error
        )
        throw error
    }

    /**
     * query returns each row as a list of column values read with getString; execute runs on the
     * writable database.
     */
    internal fun sqlPort(database: CoreRoomDatabase): MutationSqlPort = object : MutationSqlPort {
        override fun query(sql: String): List<List<String?>> =
            database.query(sql, null).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        add((0 until cursor.columnCount).map(cursor::getString))
                    }
                }
            }

        override fun execute(sql: String) {
            database.openHelper.writableDatabase.execSQL(sql)
        }
    }

    /**
     * Signals that the write authority or host/slave role is not settled or no longer matches the
     * plan.
     */
    private class AuthorityPending : IllegalStateException(
        "CONFIRMED_MUTATION_AUTHORITY_PENDING"
    )
}
