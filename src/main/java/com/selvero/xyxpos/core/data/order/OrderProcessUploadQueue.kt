/*
 * Uploads pending order process records for the current shop from one background coroutine.
 * initialize stores the SN, reporting-switch and origin-capture providers, then starts a loop over
 * a conflated channel that runs drainOnce once per signal, one drain at a time. Each drain first
 * reclaims expired leases, restores legacy tasks, freezes closed-desk tasks and confirms boundary
 * dependencies. It then takes one page of due tasks; for each it claims a lease in a short write,
 * submits over HTTP and either finishes through the callback or writes a retry back. Paging
 * cursors and round budgets live in plain fields that persist between drains, and a full page
 * schedules another drain through continueRound instead of looping.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreOnlineCapability
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/** 待上报流水队列：短事务领取、HTTP 上报、失败后短事务回写重试。 */
object OrderProcessUploadQueue {
    private const val TAG = "OrderProcessUpload"
    /**
     * A claim holds the task until claimedAt plus 3 × 60,000 = 180,000 ms.
     */
    private const val LEASE_MILLIS = 3 * 60_000L
    /**
     * Page size for due tasks, legacy display-text tasks and closed-desk tasks.
     */
    private const val BATCH_SIZE = 20
    /**
     * Boundaries are read in pages of 100, at most 4 pages per drain, so up to 400 boundaries
     * before another drain is queued.
     */
    private const val BOUNDARY_PAGE_SIZE = 100
    private const val BOUNDARY_PAGES_PER_DRAIN = 4
    private val initialized = AtomicBoolean(false)
    /**
     * Conflated, so several wakeups before the loop takes one collapse into a single pending
     * signal and cause one drain.
     */
    internal val wakeups = Channel<Unit>(Channel.CONFLATED)
    /**
     * Raised only by wakeUp, not by continueRound, so self-scheduled follow-up drains keep the
     * same round and its budgets.
     */
    private val requestedRound = AtomicLong(0L)
    /**
     * Starts at -1, so the first drain always differs from requestedRound and resets budgets and
     * cursors.
     */
    private var activeRound = -1L
    private val roundBudget = ProcessUploadRoundBudget()
    private val boundaryBudget = ProcessPreparationRoundBudget<String>()
    private val restartRecovery = OrderProcessUploadRestartRecovery()
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("OrderProcessUploadQueue"),
    )
    @Volatile private var snProvider: () -> String = { "" }
    @Volatile private var reportingEnabled: () -> Boolean = { false }
    @Volatile private var captureExecutionOrigin: ((ShopDataScopeToken) -> () -> Unit)? = null
    /**
     * Boundary keyset cursor (createdAtMillis, boundaryId), tied to the shop token and SN; -1 and
     * "" mean start from the beginning.
     */
    private var boundaryCursorToken: ShopDataScopeToken? = null
    private var boundaryCursorSn: String? = null
    private var boundaryCursorTime = -1L
    private var boundaryCursorId = ""
    /**
     * Due-task keyset cursor (nextAttemptAtMillis, processId), tied to the shop token and SN; -1
     * means start from the beginning.
     */
    private var taskCursorToken: ShopDataScopeToken? = null
    private var taskCursorSn: String? = null
    private var taskCursorTime = -1L
    private var taskCursorId = -1L
    /**
     * Closed-desk cursor; cleared only when a new round starts, so after a short page later drains
     * in the same round only see higher processIds.
     */
    private var closedDeskAfterId = -1L
    private var legacyDisplayTextAfterId = 0L

    /**
     * May be called more than once: the providers are replaced each time, but the consume loop and
     * the first wakeup are launched only by the first call.
     */
    fun initialize(
        snProvider: () -> String,
        reportingEnabled: () -> Boolean,
        captureExecutionOrigin: (ShopDataScopeToken) -> () -> Unit,
    ) {
        this.snProvider = snProvider
        this.reportingEnabled = reportingEnabled
        this.captureExecutionOrigin = captureExecutionOrigin
        if (!initialized.compareAndSet(false, true)) return
        scope.launch {
            for (signal in wakeups) {
                try {
                    drainOnce()
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Exception) {
                    CoreLogger.e(TAG, "流程上报扫描中断，等待下次唤醒", cause)
                }
            }
        }
        // One initial wakeup so work already stored is scanned without an outside trigger.
        scope.launch { wakeUp() }
    }

    fun wakeUp() {
        requestedRound.incrementAndGet()
        continueRound()
    }

    private fun continueRound() {
        wakeups.trySend(Unit)
    }

    /** 扫描当前店铺到期流水并逐条上报。 */
    internal suspend fun drainOnce() {
        // Every early return consumes the signal, so nothing runs again until the next wakeUp.
        if (!OrderProcessUploadContract.available) return
        if (!reportingEnabled() || !CoreOnlineCapability.canUseBackend() || ShopDataScope.currentShopIdOrNull() == null) return
        val boundSn = snProvider().takeIf { it.isNotBlank() } ?: return
        val token = ShopDataScope.captureToken()
        val currentJob = currentCoroutineContext()[Job]
        // Throws if initialize has not run; the consume loop catches and logs it.
        val origin = requireNotNull(captureExecutionOrigin) { "流程上报原来源尚未装配" }.invoke(token)
        // Passed to recovery, the local store and the remote submit so each step stops once the
        // job is cancelled, the origin check fails or the shop scope changes.
        val guard: () -> Unit = {
            currentJob?.ensureActive()
            origin()
            ShopDataScope.requireUnchanged(token)
        }
        guard()
        val database = CoreDatabaseManager.database
        restartRecovery.recover(database, token, guard)
        val local = OrderProcessUploadLocalStore(database, token, guard)
        guard()
        val now = System.currentTimeMillis()
        val round = requestedRound.get()
        if (activeRound != round || taskCursorToken != token || taskCursorSn != boundSn) {
            // 新一轮请求或店铺、SN 变化时重置本轮预算与游标。
            roundBudget.reset()
            boundaryBudget.reset()
            boundaryCursorTime = -1L
            boundaryCursorId = ""
            activeRound = round
            closedDeskAfterId = -1L
            legacyDisplayTextAfterId = 0L
            taskCursorTime = -1L
            taskCursorId = -1L
        }
        // Reclaims leases whose expiry is before now, so tasks held by an interrupted claim become
        // due again.
        local.write { dao -> dao.recoverExpiredLeases(token.shopId, now) }
        restoreLegacyDisplayTextTasks(database, token, local)
        prepareClosedDeskBoundaries(token, local)
        releaseReadyBoundaries(token, boundSn, local)
        if (taskCursorToken != token || taskCursorSn != boundSn) {
            taskCursorToken = token
            taskCursorSn = boundSn
            taskCursorTime = -1L
            taskCursorId = -1L
        }
        // Reads with a fresh timestamp, taken after the preparation steps.
        val ready = local.read { dao ->
            dao.loadDueTasks(
                shopId = token.shopId,
                now = System.currentTimeMillis(),
                limit = BATCH_SIZE,
                afterTime = taskCursorTime,
                afterId = taskCursorId,
            )
        }
        // A full page means more may follow, so the cursor moves to the last row: with 20 rows the
        // next drain starts after the 20th row's nextAttemptAtMillis and processId. A shorter
        // page, say 7 rows, resets the cursor to the start.
        if (ready.size == BATCH_SIZE) {
            taskCursorTime = ready.last().nextAttemptAtMillis
            taskCursorId = ready.last().processId
        } else {
            taskCursorTime = -1L
            taskCursorId = -1L
        }
        for (entity in ready) {
            guard()
            // A null owner SN becomes an empty string.
            val taskSn = entity.ownerSn.orEmpty()
            // 上报开关、SN 或在线能力变化时结束本次扫描。
            if (!reportingEnabled() || snProvider() != boundSn || !CoreOnlineCapability.canUseBackend()) break
            // A task whose round budget is refused is skipped for this round.
            if (!roundBudget.acquire(entity.processId)) continue
            try {
                processTask(database, token, taskSn, entity, local, guard)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                CoreLogger.e(TAG, "流程单项处理失败，保留原任务 shopId=${token.shopId} task=$entity", cause)
                if (OrderProcessUploadQueuePolicy.shouldEndRound(cause)) {
                    roundBudget.stop(entity.processId)
                }
                // Throws if the shop changed while this task ran, ending the whole drain instead
                // of going on to the next task.
                ShopDataScope.requireUnchanged(token)
            }
            // 本轮预算耗尽的任务留待外部唤醒。
            if (roundBudget.exhausted(entity.processId)) {
                CoreLogger.w(
                    TAG,
                    "流程本轮预算已耗尽，保留未完成责任等待外部唤醒 shopId=${token.shopId} task=$entity",
                )
            }
        }
        // 满页时排下一次调用继续扫描。
        if (ready.size == BATCH_SIZE) {
            continueRound()
        }
    }

    /**
     * Order: read the boundary and decode, then claim, then submit; no lease is taken until
     * decoding succeeds.
     */
    private suspend fun processTask(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        ownerSn: String,
        entity: OrderProcessUploadTaskEntity,
        local: OrderProcessUploadLocalStore,
        guard: () -> Unit,
    ) {
        var boundary: OrderProcessUploadBoundaryEntity? = null
        val request: OrderProcessUploadRequest
        try {
            // 依赖未确认前不上报。
            boundary = local.read { dao ->
                requireNotNull(dao.getBoundary(token.shopId, requireNotNull(entity.boundaryId)))
            }
            // No claim and no failure record, so the task stays due and is checked again on a
            // later drain.
            if (!boundary.dependenciesConfirmed) return
            request = decodeOrderProcessUploadTask(
                entity,
                boundary = boundary,
                shopId = token.shopId,
                ownerSn = ownerSn,
            )
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // 解析失败记录为待处理失败，不领取任务。
            CoreLogger.e(TAG, "流程请求解析失败 boundary=$boundary task=$entity", cause)
            if (OrderProcessUploadQueuePolicy.shouldEndRound(cause)) {
                roundBudget.stop(entity.processId)
            }
            local.write { dao ->
                dao.recordPendingFailure(
                    shopId = token.shopId,
                    processId = entity.processId,
                    ownerSn = ownerSn,
                    error = cause.toString(),
                    now = System.currentTimeMillis(),
                )
            }
            return
        }

        // Random lease token for this claim, passed to claimTask, markRetry and
        // acceptRemoteUpload.
        val ownerUuid = UUID.randomUUID().toString()
        val claimedAt = System.currentTimeMillis()
        // If the claim write returns false, the task is left untouched and nothing is sent.
        if (!local.write { dao ->
                dao.claimTask(
                    shopId = token.shopId,
                    processId = entity.processId,
                    ownerSn = ownerSn,
                    digest = requireNotNull(entity.requestDigest),
                    leaseToken = ownerUuid,
                    leaseUntil = claimedAt + LEASE_MILLIS,
                    now = claimedAt,
                )
            }
        ) {
            return
        }
        // 回调开始本地收尾后，失败不再回写重试。
        val recoveryAttempted = AtomicBoolean(false)
        try {
            OrderProcessUploadRemoteRepository.submit(
                requests = listOf(request),
                expectedShopToken = token,
                validateOrigin = guard,
            ) { accepted ->
                recoveryAttempted.set(true)
                acceptRemoteUpload(
                    request = accepted,
                    remoteAccepted = recoveryAttempted,
                    database = database,
                    token = token,
                    task = entity,
                    lease = ownerUuid,
                )
            }
            // Counted complete only when submit returns without throwing.
            roundBudget.complete(entity.processId)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            CoreLogger.e(
                TAG,
                "流程 HTTP 或本地收尾失败 shopId=${token.shopId} boundary=$boundary request=$request task=$entity",
                cause,
            )
            // Once the callback has started, no retry is written, so the claim made above is not
            // released here.
            if (recoveryAttempted.get()) return
            local.write { dao ->
                val nowMillis = System.currentTimeMillis()
                val digest = requireNotNull(entity.requestDigest)
                // 确定性失败直接耗尽本轮机会，剩余到期条目等待后续外部唤醒。
                if (OrderProcessUploadQueuePolicy.shouldEndRound(cause)) {
                    roundBudget.stop(entity.processId)
                }
                dao.markRetry(
                    shopId = token.shopId,
                    processId = entity.processId,
                    digest = digest,
                    leaseToken = ownerUuid,
                    error = cause.toString(),
                    nextAttemptAt = OrderReportRetryPolicy.nextRetryAt(
                        roundBudget.used(entity.processId), nowMillis,
                    ),
                    now = nowMillis,
                )
            }
        }
    }

    /** 按 processId 分页恢复因展示文本被拦截的旧流水。 */
    private suspend fun restoreLegacyDisplayTextTasks(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        local: OrderProcessUploadLocalStore,
    ) {
        // Paged by processId after legacyDisplayTextAfterId, 20 rows at a time.
        val records = local.read { dao ->
            dao.loadLegacyDisplayTextTasks(token.shopId, legacyDisplayTextAfterId, BATCH_SIZE)
        }
        records.forEach { entity ->
            legacyDisplayTextAfterId = entity.processId
            try {
                local.write {
                    OrderProcessStore.restoreLegacyDisplayTextTask(database, entity)
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                CoreLogger.e(
                    TAG,
                    "因展示文本拦截的旧流水恢复失败 token=$token task=$entity",
                    cause,
                )
            }
        }
        // Full page: queue another drain to continue; short page: reset to 0 so the next scan
        // starts over, e.g. 7 rows ends the pass.
        if (records.size == BATCH_SIZE) {
            continueRound()
        } else {
            legacyDisplayTextAfterId = 0L
        }
    }

    private suspend fun prepareClosedDeskBoundaries(
        token: ShopDataScopeToken,
        local: OrderProcessUploadLocalStore,
    ) {
        val deskTasks = local.read { dao ->
            dao.loadClosedDeskTasks(token.shopId, closedDeskAfterId, BATCH_SIZE)
        }
        deskTasks.forEach { task ->
            closedDeskAfterId = task.processId
            try {
                local.write { dao ->
                    dao.freezeClosedDeskTask(token.shopId, task.processId, System.currentTimeMillis())
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                // Checked before logging so a shop switch ends the drain instead of being logged
                // as a freeze failure.
                ShopDataScope.requireUnchanged(token)
                // 冻结失败时保留原任务。
                CoreLogger.e(TAG, "空桌关闭流程暂未冻结，保留原责任 task=$task", cause)
            }
        }
        // Only a full page queues another drain; the cursor is kept either way.
        if (deskTasks.size == BATCH_SIZE) {
            continueRound()
        }
    }

    private suspend fun releaseReadyBoundaries(
        token: ShopDataScopeToken,
        boundSn: String,
        local: OrderProcessUploadLocalStore,
    ) {
        // The cursor is reset only when the shop token or SN changes; a new round resets it in
        // drainOnce.
        if (boundaryCursorToken != token || boundaryCursorSn != boundSn) {
            boundaryCursorToken = token
            boundaryCursorSn = boundSn
            boundaryCursorTime = -1L
            boundaryCursorId = ""
        }
        repeat(BOUNDARY_PAGES_PER_DRAIN) {
            val waitingBoundaries = local.read { dao ->
                dao.getWaitingBoundariesAfter(
                    shopId = token.shopId,
                    afterCreatedAtMillis = boundaryCursorTime,
                    afterBoundaryId = boundaryCursorId,
                    limit = BOUNDARY_PAGE_SIZE,
                )
            }
            waitingBoundaries.forEach { boundary ->
                boundaryCursorTime = boundary.createdAtMillis
                boundaryCursorId = boundary.boundaryId
                // Skips a boundary that its budget does not allow now, such as one still waiting
                // after a failure.
                if (!boundaryBudget.canAttempt(boundary.boundaryId, System.currentTimeMillis())) {
                    return@forEach
                }
                try {
                    local.write { dao ->
                        dao.confirmBoundaryDependencies(
                            shopId = token.shopId,
                            boundaryId = boundary.boundaryId,
                            now = System.currentTimeMillis(),
                        )
                    }
                    // Marks the boundary succeeded only after the confirm write returns without
                    // throwing.
                    boundaryBudget.succeeded(boundary.boundaryId)
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Exception) {
                    // Throws if the shop changed; otherwise the failure is charged to this
                    // boundary's budget.
                    ShopDataScope.requireUnchanged(token)
                    // 核对失败计入边界预算，稍后再试。
                    boundaryBudget.failed(boundary.boundaryId, cause, System.currentTimeMillis())
                    CoreLogger.e(TAG, "流程边界依赖核对暂缓 boundary=$boundary", cause)
                }
            }
            // A short page ends the pass and resets the cursor without queuing a drain, e.g. pages
            // of 100, 100 and 37 return after the third.
            if (waitingBoundaries.size < BOUNDARY_PAGE_SIZE) {
                boundaryCursorTime = -1L
                boundaryCursorId = ""
                return
            }
        }
        // 页数用尽仍有待核对边界，排下一次调用。
        continueRound()
    }

}
