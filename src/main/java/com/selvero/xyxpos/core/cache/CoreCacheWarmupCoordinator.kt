/*
 * Schedules background cache warm-up in three chained stages (pre-login, operational, idle) and
 * runs deferred post-login work once navigation signals that it may. All coroutines run on a
 * supervised IO scope. Each step first waits for CorePageTransitionGate to report an idle
 * transition. Ordinary task failures are logged rather than propagated, while cancellation is
 * rethrown. Shared schedule state is guarded by scheduleLock, and resetForShopChange cancels it
 * all so that start and the post-login flow can run again for the new shop. preparePostLoginWork
 * only records post-login work; it is launched later by
 * continuePostLoginWorkAfterDestinationFirstFrame or resumePostLoginWorkAfterRouteStarted.
 */
package com.selvero.xyxpos.core.cache

import android.os.Process
import android.os.SystemClock
import com.selvero.xyxpos.core.app.CorePageTransitionGate
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.realdata.BackendPushFailurePolicy
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosStaffAccount
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.OrderUtil
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A process-wide singleton, so scheduled stages and pending post-login work are shared by every
 * caller.
 */
object CoreCacheWarmupCoordinator {
    private const val TAG = "CacheWarmup"
    /**
     * Default pauses before each warm-up stage, applied after the page-transition gate reports
     * idle; a value of 0 or less skips the pause.
     */
    private const val DEFAULT_PRE_LOGIN_DELAY_MILLIS = 250L
    private const val DEFAULT_OPERATIONAL_DELAY_MILLIS = 700L
    private const val DEFAULT_IDLE_DELAY_MILLIS = 1_500L
    /**
     * Backoff for persisting the login session starts at 500 ms and doubles after each failed
     * attempt, capped at 30 s. With five attempts the waits are 500, 1000, 2000 and 4000 ms, so
     * the cap is not reached.
     */
    private const val POST_LOGIN_PERSIST_INITIAL_RETRY_DELAY_MILLIS = 500L
    private const val POST_LOGIN_PERSIST_MAX_RETRY_DELAY_MILLIS = 30_000L

    /**
     * The supervisor job keeps one failed launch from cancelling its siblings, and uncaught
     * failures go to the shared handler.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("CoreCacheWarmupCoordinator")
    )
    /**
     * A single background-priority daemon thread, so snapshot refreshes from
     * warmLocalBusinessSnapshot run one at a time and do not keep the process alive.
     */
    internal val businessWarmupDispatcher = Executors.newSingleThreadExecutor { task ->
        Thread({
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            task.run()
        }, "business-cache-warmup").apply {
            isDaemon = true
        }
    }.asCoroutineDispatcher()
    internal val scheduleLock = Any()
    /**
     * Completed by prepareForConfirmedDevice once a shop token can be captured. resetForShopChange
     * does not reset it, so later awaits return immediately.
     */
    internal val startupPreparationReady = CompletableDeferred<Unit>()

    // 局域网桌台资料、桌态与营业状态的预取队列，每一步都校验门店未切换。
    private val lanOperationalPrefetch = LanOperationalPrefetchQueue(scope) { token: ShopDataScopeToken ->
        try {
            CorePageTransitionGate.awaitTransitionIdle()
            ShopDataScope.requireUnchanged(token)
            requestLatestDeskDataFromMasterWhenNeeded()
            ShopDataScope.requireUnchanged(token)
            // A failed desk-status request is logged here so that the final shop check still runs.
            try {
                OrderUtil.requestLatestDeskStatusSnapshot()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (throwable: Throwable) {
                CoreLogger.e(TAG, "局域网桌态预取失败 shop=${token.shopId}", throwable)
            }
            ShopDataScope.requireUnchanged(token)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (throwable: Throwable) {
            // Anything else thrown in this block is logged, so only cancellation leaves the block.
            CoreLogger.e(TAG, "局域网营业状态预取失败 shop=${token.shopId}", throwable)
        }
    }

    /**
     * Single-flight handle for the early staff-account preload; it is read and written only under
     * scheduleLock.
     */
    private var earlyStaffSnapshotJob: Job? = null

    /**
     * Handles to the three stages created by start, kept so that resetForShopChange can cancel
     * them.
     */
    @Volatile
    private var preLoginWarmup: Deferred<Unit>? = null

    @Volatile
    private var operationalWarmup: Deferred<Unit>? = null

    @Volatile
    private var idleWarmup: Deferred<Unit>? = null

    /**
     * Checked before and inside scheduleLock, so start schedules the stages at most once until a
     * reset.
     */
    @Volatile
    private var scheduleReady = false

    /**
     * The running post-login coroutine; it is compared by identity when it finishes, so it only
     * clears state it still owns.
     */
    @Volatile
    private var postLoginWorkJob: Job? = null

    /**
     * Post-login work waiting for a navigation signal. It stays set when a run fails or persisting
     * gives up, so a later signal can start it again.
     */
    @Volatile
    internal var pendingPostLoginWork: PendingPostLoginWork? = null

    /**
     * Snapshot of the preparePostLoginWork arguments; loginSessionId lets
     * cancelPreparedPostLoginWork match only its own login.
     */
    internal data class PendingPostLoginWork(
        val staff: PosStaffAccount,
        val prefetchLanOperationalState: Boolean,
        val loginSessionId: String,
        val persistLoginSession: (suspend () -> Unit)?,
        val createShiftAfterLogin: Boolean
    )

    /**
     * Switches to the single warm-up thread, so callers suspend until the refresh completes and
     * concurrent calls are serialized.
     */
    suspend fun warmLocalBusinessSnapshot(
        database: CoreRoomDatabase,
        refreshOrders: Boolean = false
    ) {
        withContext(businessWarmupDispatcher) {
            refreshLocalBusinessSnapshot(database, refreshOrders)
        }
    }

    fun prepareForConfirmedDevice(prepareStaffSnapshot: Boolean) {
        // If no shop token can be captured, the method returns without completing
        // startupPreparationReady, so awaiters keep waiting for a later call.
        val token = try {
            ShopDataScope.captureToken()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (throwable: Throwable) {
            null
        } ?: return
        startupPreparationReady.complete(Unit)
        if (!prepareStaffSnapshot) return
        // An active early preload is left running rather than started twice; a finished or
        // cancelled one is replaced.
        synchronized(scheduleLock) {
            if (earlyStaffSnapshotJob?.isActive == true) return
            earlyStaffSnapshotJob = scope.launch {
                // Checks the token before and after the preload, so a shop switch is noticed on
                // both sides of it.
                ShopDataScope.requireUnchanged(token)
                ensureLoginStaffAccountsReady()
                ShopDataScope.requireUnchanged(token)
            }
        }
    }

    suspend fun awaitStartupPreparation() {
        coroutineScope {
            startupPreparationReady.await()
        }
    }

    /**
     * Operational waits for pre-login and idle waits for operational. Each stage then waits for an
     * idle page transition and its own delay before warming.
     */
    fun start(
        preLoginDelayMillis: Long = DEFAULT_PRE_LOGIN_DELAY_MILLIS,
        operationalDelayMillis: Long = DEFAULT_OPERATIONAL_DELAY_MILLIS,
        idleDelayMillis: Long = DEFAULT_IDLE_DELAY_MILLIS
    ) {
        // A fast path without the lock, repeated under it, so concurrent callers schedule only one
        // set of stages.
        if (scheduleReady) return
        synchronized(scheduleLock) {
            if (scheduleReady) return
            val preLogin = scope.async {
                warmTask("pre_login") {
                    CorePageTransitionGate.awaitTransitionIdle()
                    if (preLoginDelayMillis > 0) {
                        delay(preLoginDelayMillis)
                    }
                    warmPreLoginCaches()
                }
            }
            val operational = scope.async {
                // An ordinary failure of the previous stage is ignored so later stages still run.
                // Its cancellation is rethrown, so cancelling pre-login also ends operational and
                // idle.
                runCatching { preLogin.await() }.onFailure { error ->
                    if (error is CancellationException) throw error
                }
                warmTask("operational") {
                    CorePageTransitionGate.awaitTransitionIdle()
                    if (operationalDelayMillis > 0) {
                        delay(operationalDelayMillis)
                    }
                    warmOperationalCaches()
                }
            }
            val idle = scope.async {
                runCatching { operational.await() }.onFailure { error ->
                    if (error is CancellationException) throw error
                }
                warmTask("idle") {
                    CorePageTransitionGate.awaitTransitionIdle()
                    if (idleDelayMillis > 0) {
                        delay(idleDelayMillis)
                    }
                    warmIdleCaches()
                }
            }
            // The references are published together with the flag, inside the lock, only after all
            // three stages exist.
            preLoginWarmup = preLogin
            operationalWarmup = operational
            idleWarmup = idle
            scheduleReady = true
        }
    }

    /**
     * Cancels every stage, the early staff preload and post-login work, resets the LAN prefetch
     * queue, then clears the flag so start can schedule again.
     */
    fun resetForShopChange() {
        synchronized(scheduleLock) {
            earlyStaffSnapshotJob?.cancel()
            earlyStaffSnapshotJob = null
            preLoginWarmup?.cancel()
            operationalWarmup?.cancel()
            idleWarmup?.cancel()
            preLoginWarmup = null
            operationalWarmup = null
            idleWarmup = null
            lanOperationalPrefetch.reset()
            postLoginWorkJob?.cancel()
            postLoginWorkJob = null
            pendingPostLoginWork = null
            scheduleReady = false
        }
    }

    /**
     * Records work for a login without launching it; any running post-login job is cancelled and
     * the previous pending work is replaced.
     */
    fun preparePostLoginWork(
        staff: PosStaffAccount,
        prefetchLanOperationalState: Boolean = false,
        loginSessionId: String = "",
        persistLoginSession: (suspend () -> Unit)? = null,
        createShiftAfterLogin: Boolean = true
    ) {
        synchronized(scheduleLock) {
            postLoginWorkJob?.cancel()
            postLoginWorkJob = null
            pendingPostLoginWork = PendingPostLoginWork(
                staff = staff,
                prefetchLanOperationalState = prefetchLanOperationalState,
                loginSessionId = loginSessionId,
                persistLoginSession = persistLoginSession,
                createShiftAfterLogin = createShiftAfterLogin
            )
        }
    }

    /**
     * Returns true only when the pending work belongs to the given session; a blank id never
     * matches.
     */
    fun cancelPreparedPostLoginWork(loginSessionId: String): Boolean {
        if (loginSessionId.isBlank()) return false
        synchronized(scheduleLock) {
            val pending = pendingPostLoginWork ?: return false
            if (pending.loginSessionId != loginSessionId) return false
            postLoginWorkJob?.cancel()
            postLoginWorkJob = null
            pendingPostLoginWork = null
        }
        return true
    }

    /**
     * Both navigation signals share one entry point. The later one does nothing while the job is
     * active or after the job has cleared the pending work.
     */
    fun continuePostLoginWorkAfterDestinationFirstFrame() {
        startPendingPostLoginWork()
    }

    fun resumePostLoginWorkAfterRouteStarted() {
        startPendingPostLoginWork()
    }

    private fun startPendingPostLoginWork() {
        synchronized(scheduleLock) {
            val active = postLoginWorkJob
            if (active != null && active.isActive) return
            val pending = pendingPostLoginWork ?: return
            postLoginWorkJob = scope.launch {
                try {
                    // The LAN prefetch and assignment sync run on the shared scope rather than as
                    // a child of this job. The join makes session persistence wait for them.
                    val assignmentPrefetchJob = if (pending.prefetchLanOperationalState) {
                        scope.launch {
                            CorePageTransitionGate.awaitTransitionIdle()
                            ensureLoginStaffAccountsReady()
                            val token = ShopDataScope.captureToken()
                            prefetchLatestLanOperationalState()
                            AssignmentSyncBridge.ensureInitialSyncStarted()
                            ShopDataScope.requireUnchanged(token)
                        }
                    } else {
                        null
                    }
                    if (assignmentPrefetchJob != null) {
                        assignmentPrefetchJob.join()
                    }
                    CorePageTransitionGate.awaitTransitionIdle()
                    // On give-up the job returns with pendingPostLoginWork still set, so a later
                    // signal restarts the whole sequence, prefetch included.
                    if (!persistLoginSessionWithRetry(pending)) {
                        return@launch
                    }
                    CorePageTransitionGate.awaitTransitionIdle()
                    if (pending.createShiftAfterLogin) {
                        AssignmentSyncBridge.openShift(pending.staff)
                    }
                    // Clears state only if no newer preparePostLoginWork call or reset has
                    // replaced this job in the meantime.
                    val currentJob = currentCoroutineContext()[Job]
                    synchronized(scheduleLock) {
                        if (postLoginWorkJob === currentJob) {
                            pendingPostLoginWork = null
                            postLoginWorkJob = null
                        }
                    }
                } catch (throwable: Throwable) {
                    // Other failures are logged and leave the pending work in place for a later
                    // signal.
                    if (throwable is CancellationException) throw throwable
                    CoreLogger.e(TAG, "task=post_login_work result=failed", throwable)
                }
            }
        }
    }

    /**
     * Returns true when there is nothing to persist or persisting succeeds. Returns false when a
     * non-retryable error or the fifth failure ends the round. Cancellation is rethrown.
     */
    internal suspend fun persistLoginSessionWithRetry(pending: PendingPostLoginWork): Boolean {
        val persistLoginSession = pending.persistLoginSession ?: return true
        var retryDelay = POST_LOGIN_PERSIST_INITIAL_RETRY_DELAY_MILLIS
        repeat(5) { index ->
            val attempt = index + 1
            val startedAt = SystemClock.elapsedRealtime()
            try {
                persistLoginSession()
                CoreLogger.perf(
                    TAG,
                    "task=post_login_session_persist result=success sessionId=${pending.loginSessionId} attempt=$attempt cost=${SystemClock.elapsedRealtime() - startedAt}ms"
                )
                return true
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (throwable: Throwable) {
                // Example: if attempts 1 and 2 fail with retryable errors, the waits are 500 ms
                // and then 1000 ms. A non-retryable error, or any failure on attempt 5, ends the
                // round at once.
                val retry = attempt < 5 &&
                    BackendPushFailurePolicy.shouldRetry(throwable)
                CoreLogger.e(
                    TAG,
                    "task=post_login_session_persist result=failed sessionId=${pending.loginSessionId} attempt=$attempt retryIn=${retryDelay.takeIf { retry }}ms pendingWorkRetained=true roundEnded=${!retry}",
                    throwable
                )
                if (!retry) return false
                delay(retryDelay)
                // 等待页面切换空闲后再重试。
                CorePageTransitionGate.awaitTransitionIdle()
                retryDelay = minOf(
                    retryDelay * 2,
                    POST_LOGIN_PERSIST_MAX_RETRY_DELAY_MILLIS
                )
            }
        }
        return false
    }

    /**
     * Does nothing when no shop token is available; otherwise the request is handed to the queue
     * with the current token.
     */
    fun prefetchLatestLanOperationalState() {
        val token = ShopDataScope.captureTokenOrNull() ?: return
        lanOperationalPrefetch.request(token)
    }

    /**
     * Failures are only logged as a warning, so the desk-status step still runs.
     */
    private suspend fun requestLatestDeskDataFromMasterWhenNeeded() {
        try {
            OrderSyncBridge.requestLatestDeskDataFromMaster()
        } catch (cancelled: CancellationException) {
            // 支持协作取消。
            throw cancelled
        } catch (throwable: Throwable) {
            CoreLogger.w(TAG, "局域网桌台基础资料预取失败 error=${throwable.message.orEmpty()}")
        }
    }

    /**
     * Waits for database initialization first. Each task is wrapped by warmTask, so one failing
     * task does not skip the rest.
     */
    internal suspend fun warmPreLoginCaches() {
        val startedAt = SystemClock.elapsedRealtime()
        CoreDatabaseManager.awaitInitialized()
        warmTask("staff") { preloadStaffAccounts(ShopDataScope.captureToken()) }
        warmTask("shop") { loadShopInfoAndCurrency() }
        warmTask("staff_session") { initializeStaffLoginSessions() }
        warmTask("device_presence") { loadOnlineSns() }
        warmTask("login_background") { preloadLoginBackgrounds() }
        CoreLogger.perf(
            TAG,
            "stage=pre_login finish cost=${SystemClock.elapsedRealtime() - startedAt}ms"
        )
    }

    internal suspend fun warmOperationalCaches() {
        // The database and shop token are captured before any waiting, so the inventory refresh
        // uses the values current when the stage began.
        val database = CoreDatabaseManager.database
        val token = ShopDataScope.captureToken()
        val startedAt = SystemClock.elapsedRealtime()
        // Each task first waits for an idle page transition, so warm-up gives way to navigation
        // between steps.
        CorePageTransitionGate.awaitTransitionIdle()
        warmTask("goods") { ensureGoodsInfoCacheReady() }
        CorePageTransitionGate.awaitTransitionIdle()
        warmTask("desk") { loadDeskQueryResult() }
        CorePageTransitionGate.awaitTransitionIdle()
        warmTask("order") { initializeOrderAfterLogin() }
        CorePageTransitionGate.awaitTransitionIdle()
        warmTask("inventory") { refreshGoodsInventoryCache(database, token) }
        CorePageTransitionGate.awaitTransitionIdle()
        warmTask("shop_payment") { applyShopRuntimeConfig() }
        CorePageTransitionGate.awaitTransitionIdle()
        warmTask("member_promotions") { loadAvailablePromotions() }
        CoreLogger.perf(
            TAG,
            "stage=operational finish cost=${SystemClock.elapsedRealtime() - startedAt}ms"
        )
    }

    internal suspend fun warmIdleCaches() {
        val startedAt = SystemClock.elapsedRealtime()
        CorePageTransitionGate.awaitTransitionIdle()
        warmTask("table_preferences") { readIdleSettings() }
        CorePageTransitionGate.awaitTransitionIdle()
        warmTask("advertisement") { refreshAdCaches() }
        CoreLogger.perf(
            TAG,
            "stage=idle finish cost=${SystemClock.elapsedRealtime() - startedAt}ms"
        )
    }

    /**
     * Times the block and logs success or failure. Ordinary errors are swallowed, but cancellation
     * is rethrown so that cancelling a stage still stops it.
     */
    internal suspend fun warmTask(name: String, block: suspend () -> Unit) {
        val startedAt = SystemClock.elapsedRealtime()
        runCatching {
            block()
        }.onSuccess {
            CoreLogger.perf(
                TAG,
                "task=$name result=success cost=${SystemClock.elapsedRealtime() - startedAt}ms"
            )
        }.onFailure { error ->
            if (error is CancellationException) throw error
            CoreLogger.e(TAG, "task=$name result=failed", error)
        }
    }
}
