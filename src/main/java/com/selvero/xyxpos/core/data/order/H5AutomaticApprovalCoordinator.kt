/*
 * Automatically approves an order's pending detail batches and then tries quick settlement,
 * running one coroutine per database, shop scope token and order id. schedule registers that
 * coroutine in a shared map guarded by its own monitor, or wakes the one already running. process
 * re-reads the details whenever the request version moves, launches one approveBatch per INIT
 * detail, and runs finishOrder when batches have changed or a new version was observed. Before and
 * after each database read or command, the code checks that the recovery source, shop scope,
 * serving-master authority and local mutation authority are still current; any change throws and
 * ends the run. schedulePendingQuickSettlements feeds eligible PAY orders into schedule, and
 * cancelAll cancels and forgets every registered job.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.logSyncFailure
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * H5 自动审核协调器。
 *
 * 这里维护整笔订单的单写者循环：批次自动通过后继续交给正式快速结算；失败、生命周期迁移与店铺作废
 * 都会中断本次执行，未结算的订单交给恢复补偿继续处理。
 */
object H5AutomaticApprovalCoordinator {
    private const val TAG = "H5AutomaticApproval"

    /**
     * A SupervisorJob keeps one order's failure from cancelling the other orders' jobs, and the
     * handler receives whatever escapes them.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("H5AutomaticApprovalCoordinator")
    )

    /**
     * A registry entry for one order loop. requestVersion is read and written only under the jobs
     * lock, and wakeup is the channel the loop suspends on between rounds.
     */
    private class Running(
        val identity: BackendOrderRecoveryIdentity,
        val job: Job,
        val wakeup: Channel<Unit>,
        var requestVersion: Long = 0L
    )

    /**
     * Keyed by database, scope token and order id. Every access is made while holding
     * synchronized(jobs), including the completion handlers and the exit decision in process.
     */
    private val jobs = linkedMapOf<Triple<CoreRoomDatabase, ShopDataScopeToken, Long>, Running>()

    fun cancelAll() {
        // The jobs are copied and the map cleared under the lock, but cancelled only after leaving
        // it. Completion handlers then find no entry to remove.
        val running = synchronized(jobs) {
            jobs.values.map(Running::job).also { jobs.clear() }
        }
        running.forEach(Job::cancel)
    }

    suspend fun schedulePendingQuickSettlements(
        db: CoreRoomDatabase,
        token: ShopDataScopeToken,
        originalSource: BackendOrderRecoverySource? = null
    ) {
        // If no inventory write authority can be captured, nothing is scanned or scheduled.
        val authority = OrderApprovalInventoryCommit.captureAuthority(token) ?: return
        // One source is captured for the whole scan and passed to every schedule call, so all
        // orders share one identity.
        val source = originalSource ?: OrderSyncBridge.captureBackendOrderRecoverySource(token)
        requireActive(token, authority, source)
        // Context of the caller, checked for cancellation while working on the IO dispatcher.
        val execution = coroutineContext
        withContext(Dispatchers.IO) {
            // Only orders in PAY status for this shop are candidates.
            val orders = db.orderInfoDao().getByStatus(OrderLifecycleStatus.PAY.storageValue, token.shopId)
            execution.ensureActive()
            requireActive(token, authority, source)
            orders
                .filter(QuickOrderAutomaticSettlement::isQuickOrder)
                .forEach { order ->
                    val orderId = order.id ?: return@forEach
                    try {
                        requireActive(token, authority, source)
                        val eligible = QuickOrderAutomaticSettlement.isEligible(
                            order = order,
                            flow = db.orderFlowConfigDao().getById(orderId, token.shopId),
                            details = db.orderInfoDetailDao().getByOrderId(orderId, token.shopId),
                            payments = db.orderPaymentDao().getByOrderId(orderId, token.shopId),
                            shopId = token.shopId
                        )
                        if (eligible) {
                            execution.ensureActive()
                            requireActive(token, authority, source)
                            schedule(
                                database = db,
                                orderId = orderId,
                                token = token,
                                authority = authority,
                                originalSource = source
                            )
                        }
                    } catch (exception: CancellationException) {
                        throw exception
                    } catch (exception: Exception) {
                        // A failure on one order is logged and the scan moves on to the next
                        // order.
                        CoreLogger.e(
                            TAG,
                            "快速点餐结算恢复本项失败 shopId=${token.shopId} orderId=$orderId",
                            exception
                        )
                        // If the scope or authority itself has changed, this throws and aborts the
                        // rest of the scan.
                        requireActive(token, authority, source)
                    }
                }
        }
    }

    /**
     * Returns the order's loop job. If registration fails, it returns a job that is already
     * cancelled instead of throwing.
     */
    fun schedule(
        database: CoreRoomDatabase,
        orderId: Long,
        token: ShopDataScopeToken,
        authority: GoodsInventoryWriteAuthority,
        originalSource: BackendOrderRecoverySource? = null
    ): Job = try {
        val source = (originalSource ?: OrderSyncBridge.captureBackendOrderRecoverySource(token))
            .forIndependentExecution()
        // A source bound to a different token fails this check, and the outer catch turns it into
        // the cancelled job.
        check(source.identity.token == token)
        synchronized(jobs) {
            requireActive(token, authority, source)
            // Jobs belonging to any other source identity are cancelled. Their entries stay in the
            // map until their own completion handlers remove them.
            jobs.values
                .filter { it.identity != source.identity }
                .forEach { it.job.cancel() }
            val key = Triple(database, token, orderId)
            val existing = jobs[key]
            // A repeat request for a live loop with the same identity only bumps the version and
            // wakes it. Example: version 0 becomes 1, the loop sees 1 ≠ observed 0 and re-reads
            // the details, and the caller gets the existing job back.
            if (existing != null && existing.identity == source.identity && existing.job.isActive) {
                existing.requestVersion += 1L
                existing.wakeup.trySend(Unit)
                existing.job
            } else {
                // Conflated, so many wakeups collapse into one pending signal and trySend succeeds
                // while the channel is open.
                val wakeup = Channel<Unit>(Channel.CONFLATED)
                // The job body refers to running before it is assigned. The LAZY start keeps the
                // body from running until start(), which comes after the assignment below.
                lateinit var running: Running
                val job = scope.launch(start = CoroutineStart.LAZY) {
                    try {
                        process(
                            database,
                            orderId,
                            token,
                            authority,
                            source.forExecution(coroutineContext),
                            running
                        )
                    } catch (exception: CancellationException) {
                        // Cancellation is logged and rethrown so the job ends as cancelled.
                        logSyncFailure(
                            TAG,
                            "自动审核原执行退出",
                            "orderId=$orderId source=${source.identity} authority=$authority",
                            exception
                        )
                        throw exception
                    } catch (exception: Exception) {
                        // Other failures are logged and swallowed, so the job completes normally
                        // and unfinished batches are left for later recovery.
                        logSyncFailure(
                            TAG,
                            "自动审核本轮结束，保留未完成批次",
                            "orderId=$orderId source=${source.identity} authority=$authority",
                            exception
                        )
                    }
                }
                running = Running(source.identity, job, wakeup)
                jobs[key] = running
                // The entry is removed only if it still points at this job, so a newer
                // registration under the same key survives. The wakeup channel is then closed.
                job.invokeOnCompletion {
                    synchronized(jobs) {
                        if (jobs[key]?.job === job) jobs.remove(key)
                    }
                    wakeup.close()
                }
                // Started only after the entry is in the map and running is assigned.
                job.start()
                job
            }
        }
    } catch (exception: Exception) {
        // Covers failures from capturing the source, the token check, or requireActive inside the
        // lock.
        logSyncFailure(
            TAG,
            "自动审核本次未登记，保留正式批次",
            "orderId=$orderId token=$token source=${originalSource?.identity} authority=$authority",
            exception
        )
        // The cancellation cause chains the original exception, so anyone inspecting the returned
        // job can see why it was never registered.
        Job().also {
            it.cancel(CancellationException("自动审核原来源不可用").also { cause -> cause.initCause(exception) })
        }
    }

    private suspend fun process(
        database: CoreRoomDatabase,
        orderId: Long,
        token: ShopDataScopeToken,
        authority: GoodsInventoryWriteAuthority,
        source: BackendOrderRecoverySource,
        running: Running
    ) = coroutineScope {
        // Holds at most one live batch job per detail id.
        val batchJobs = linkedMapOf<Long, Job>()
        // Set by a batch child when it submitted an approval. It is read with getAndSet so each
        // change triggers exactly one finish round.
        val changed = AtomicBoolean(false)
        // Starts at -1 while requestVersion starts at 0, so the first pass always reads the
        // details.
        var observedVersion = -1L
        // Starts at -1, so the first pass always launches finishOrder, even while the first
        // batches are still running.
        var completionVersion = -1L
        var completionJob: Job? = null

        while (true) {
            requireActive(token, authority, source)
            // Read under the lock because schedule increments it under the same lock.
            val requestedVersion = synchronized(jobs) { running.requestVersion }
            if (requestedVersion != observedVersion) {
                observedVersion = requestedVersion
                val details = database.orderInfoDetailDao().getByOrderId(orderId, token.shopId)
                requireActive(token, authority, source)
                details.forEach { detail ->
                    val detailId = detail.id ?: return@forEach
                    // Only details still in INIT are approved; any other status is skipped.
                    if (detail.approveStatus != "INIT") return@forEach

                    val existing = batchJobs[detailId]
                    // A detail whose batch is still running is not launched again.
                    if (existing == null || existing.isCompleted) {
                        val batchJob = launch {
                            if (approveBatch(
                                    database,
                                    orderId,
                                    detailId,
                                    token,
                                    authority,
                                    source.forExecution(currentCoroutineContext())
                                )
                            ) {
                                changed.set(true)
                            }
                        }
                        // Every batch completion wakes the loop so it can prune and decide on
                        // finishing.
                        batchJob.invokeOnCompletion { running.wakeup.trySend(Unit) }
                        batchJobs[detailId] = batchJob
                    }
                }
            }
            batchJobs.entries.removeAll { it.value.isCompleted }

            // Only one finishOrder runs at a time; a pending change waits until the current round
            // completes.
            if (completionJob == null || completionJob.isCompleted) {
                val batchChanged = changed.getAndSet(false)
                // The loop is idle when finish already ran for this version and no batch has
                // changed since.
                if (completionVersion == observedVersion && !batchChanged) {
                    if (batchJobs.isEmpty()) {
                        // The exit decision and the removal from the map happen under the lock. A
                        // concurrent schedule therefore either bumps the version first, so this
                        // loop continues, or finds the entry gone and starts a new job.
                        val shouldExit = synchronized(jobs) {
                            val current = running.requestVersion == observedVersion
                            if (current) {
                                val key = Triple(database, token, orderId)
                                if (jobs[key] === running) jobs.remove(key)
                            }
                            current
                        }
                        if (shouldExit) return@coroutineScope
                        // Skips receive so the newer version is read at once.
                        continue
                    }
                } else {
                    completionVersion = observedVersion
                    completionJob = launch {
                        try {
                            finishOrder(
                                database,
                                orderId,
                                token,
                                authority,
                                source.forExecution(currentCoroutineContext()),
                                batchChanged
                            )
                        } catch (exception: CancellationException) {
                            throw exception
                        } catch (exception: Exception) {
                            logSyncFailure(
                                TAG,
                                "审核后续本轮结束，保留正式事实供下次恢复",
                                "orderId=$orderId source=${source.identity} authority=$authority",
                                exception
                            )
                        }
                    }.also { job -> job.invokeOnCompletion { running.wakeup.trySend(Unit) } }
                }
            }

            // Suspends until a batch or finish job completes or schedule sends a wakeup.
            running.wakeup.receive()
        }
    }

    private suspend fun approveBatch(
        db: CoreRoomDatabase,
        orderId: Long,
        detailId: Long,
        token: ShopDataScopeToken,
        authority: GoodsInventoryWriteAuthority,
        source: BackendOrderRecoverySource
    ): Boolean {
        // Kept outside the try so the failure log can show whatever was read before the error.
        var latestDetail: OrderInfoDetailEntity? = null
        var latestFlow: OrderFlowConfigEntity? = null
        try {
            requireActive(token, authority, source)
            // Returns false when the detail or the order is no longer present.
            val detail = db.orderInfoDetailDao().getById(detailId, token.shopId) ?: return false
            latestDetail = detail
            val order = db.orderInfoDao().getByIdForShop(orderId, token.shopId) ?: return false
            val flowConfig = db.orderFlowConfigDao().getById(orderId, token.shopId)
            latestFlow = flowConfig
            val payments = db.orderPaymentDao().getByOrderId(orderId, token.shopId)
            requireActive(token, authority, source)
            // The policy decides from fresh order, detail, flow and payment rows. A refusal
            // returns false and does not mark a change.
            if (!H5AutomaticApprovalPolicy.shouldApprove(
                    order,
                    detail,
                    flowConfig,
                    payments,
                    token.shopId
                )
            ) return false

            // If the command entry has not been set, requireNotNull throws. The catch below logs
            // it and returns false.
            val submit = requireNotNull(OrderApprovalCommands.submit) { "审核命令入口尚未装配" }
            val applicationContext = CoreDatabaseManager.applicationContext
            // Submits an approving command marked automatic, with the auditor name taken from a
            // string resource.
            val result = submit(
                db,
                OrderApprovalCommand(
                    token.shopId,
                    source.identity.localSn,
                    detailId,
                    orderId,
                    approved = true,
                    null,
                    auditorName = applicationContext.getString(R.string.core_order_automatic_operator),
                    null,
                    automatic = true
                ),
                token,
                source
            )
            requireActive(token, authority, source)
            CoreLogger.i(
                TAG,
                "自动审核完成 shopId=${token.shopId} orderId=$orderId detailId=$detailId result=$result"
            )
            // True tells process that an approval was submitted, which triggers another finish
            // round.
            return true
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            logSyncFailure(
                TAG,
                "自动审核本批失败，保留供下次恢复",
                "orderId=$orderId detailId=$detailId detail=$latestDetail " +
                    "flow=$latestFlow source=${source.identity} authority=$authority",
                exception
            )
            // A failed batch returns false, unless the scope or authority has also changed, in
            // which case this throws.
            requireActive(token, authority, source)
            return false
        }
    }

    private suspend fun finishOrder(
        database: CoreRoomDatabase,
        orderId: Long,
        token: ShopDataScopeToken,
        authority: GoodsInventoryWriteAuthority,
        source: BackendOrderRecoverySource,
        changed: Boolean
    ) {
        requireActive(token, authority, source)
        // On failure, the order is re-read. It counts as settled only if it is a quick order whose
        // status is already SETTLE.
        val settled = try {
            QuickOrderAutomaticSettlement.completeIfEligible(database, orderId, token, source)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            logSyncFailure(
                TAG,
                "自动结算本次失败，核对正式结果后继续独立补查",
                "orderId=$orderId changed=$changed source=${source.identity} authority=$authority",
                exception
            )
            requireActive(token, authority, source)
            val order = database.orderInfoDao().getByIdForShop(orderId, token.shopId)
            order != null && QuickOrderAutomaticSettlement.isQuickOrder(order) &&
                order.orderStatus == OrderLifecycleStatus.SETTLE.storageValue
        }
        requireActive(token, authority, source)
        // Orders that are not settled are handed to H5ApprovedOrderRecovery, together with whether
        // this round approved anything.
        if (!settled) {
            H5ApprovedOrderRecovery.request(database, orderId, token, source, changed)
        }
    }

    /**
     * Each step throws if its condition fails, in this order: source current, shop scope
     * unchanged, authority is ServingMaster, mutation authority is LOCAL_AUTHORITY, then the
     * backend projection authority check.
     */
    private fun requireActive(
        token: ShopDataScopeToken,
        authority: GoodsInventoryWriteAuthority,
        source: BackendOrderRecoverySource
    ) {
        source.requireCurrent()
        ShopDataScope.requireUnchanged(token)
        check(authority is GoodsInventoryWriteAuthority.ServingMaster)
        check(
            OrderSyncBridge.resolveOrderMutationAuthority(token) ==
                OrderMutationAuthorityMode.LOCAL_AUTHORITY
        )
        requireCurrentBackendProjectionAuthority(token, authority)
    }
}
