package com.selvero.xyxpos.core.data.order

import android.content.Context
import android.content.SharedPreferences
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskStatusReportQueue
import com.selvero.xyxpos.core.data.reset.captureResetIndexedRecords
import com.selvero.xyxpos.core.data.reset.clearResetIndexedRecords
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor
import com.selvero.xyxpos.core.network.CoreOnlineCapability
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException

/**
 * 已结束订单的补报队列（POST /business/rest/app/order/sync）。
 *
 * A finished local order (terminal status) that is not marked reported becomes a pending task of
 * its shop. Tasks live in one preference file per shop, indexed by order id like the desk status
 * queue, and are processed only on the device allowed to report (the gate given to initialize).
 * A task leaves the queue when the backend confirms the order, or when the user discards it.
 * Failures keep the task and retry it with OrderReportRetryPolicy's backoff.
 */
object OrderReportQueue {
    private const val TAG = "OrderReportQueue"
    private const val PREFERENCE_NAME = "order_report_queue"
    private const val KEY_PENDING_ORDER_IDS = "pending_order_ids"
    /**
     * Orders the user discarded. They are not queued again, even while still unreported.
     */
    private const val KEY_DISCARDED_ORDER_IDS = "discarded_order_ids"
    private const val RETRY_COUNT_PREFIX = "retry_count_"
    private const val NEXT_RETRY_PREFIX = "next_retry_at_"
    private const val LAST_ERROR_PREFIX = "last_error_"
    private const val CREATED_PREFIX = "created_"
    private const val VERSION_PREFIX = "version_"
    private const val TASK_ID_PREFIX = "task_id_"

    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler(TAG)
    )

    @Volatile
    private var applicationContext: Context? = null

    @Volatile
    private var canReport: () -> Boolean = { false }
    private val initialized = AtomicBoolean(false)
    private val processing = AtomicBoolean(false)

    /** Guards scheduledRetryAt and scheduledRetryJob; read by retryScheduledProcess. */
    internal val retryScheduleLock = Any()
    internal var scheduledRetryAt: Long? = null
    internal var scheduledRetryJob: Job? = null

    @Volatile
    private var cacheReadyShopId: Long? = null

    private val _pendingTasks = MutableStateFlow<List<OrderReportPendingTask>>(emptyList())
    val pendingTasks: StateFlow<List<OrderReportPendingTask>> = _pendingTasks.asStateFlow()

    // 每个待补报订单的字段前缀，用于重置快照和清理。
    private val resetRecordPrefixes = listOf(
        RETRY_COUNT_PREFIX,
        NEXT_RETRY_PREFIX,
        LAST_ERROR_PREFIX,
        CREATED_PREFIX,
        VERSION_PREFIX,
        TASK_ID_PREFIX
    )

    /**
     * Only the first call starts processing, after [startDelayMillis]. Later calls just update the
     * context and the gate.
     */
    fun initialize(context: Context, startDelayMillis: Long, canReport: () -> Boolean) {
        applicationContext = context.applicationContext
        this.canReport = canReport
        if (!initialized.compareAndSet(false, true)) {
            refreshPendingTasks()
            return
        }
        scope.launch {
            delay(startDelayMillis)
            scope.launch { processPending() }
            // 角色发布或网络恢复时补跑因非主机或离线错过的轮次。
            OrderSyncBridge.registerLocalRolePublishedListener { scope.launch { processPendingReports() } }
            CoreConnectivityMonitor.state.map { CoreOnlineCapability.canUseBackend(it) }.distinctUntilChanged().drop(1)
                .collect { online -> if (online) processPendingReports() }
        }
    }

    fun isReportingEnabled(): Boolean = initialized.get() && canReport()

    /** True once the pending list has been loaded for the current shop. */
    fun isPendingTasksCacheReady(): Boolean {
        val shopId = ShopDataScope.currentShopIdOrNull() ?: return false
        return cacheReadyShopId == shopId
    }

    /**
     * Any shop switch republishes the new shop's list. A shop ID of 0 or below clears it.
     */
    fun onShopContextChanged(shopId: Long) {
        if (shopId <= 0L) {
            cacheReadyShopId = null
            _pendingTasks.value = emptyList()
            return
        }
        refreshPendingTasks()
        scheduleProcess()
    }

    /**
     * Queues the current shop's unreported finished orders (only on the device allowed to report),
     * then returns its pending tasks.
     */
    suspend fun loadPendingTasks(): List<OrderReportPendingTask> = withContext(Dispatchers.IO) {
        val token = ShopDataScope.captureTokenOrNull() ?: return@withContext emptyList()
        val context = applicationContext ?: CoreDatabaseManager.getApplicationContext()
        CoreDatabaseManager.awaitInitialized()
        if (isReportingEnabled()) {
            collectUnreportedOrders(CoreDatabaseManager.getDatabase(), token, preferences(context, token.shopId))
        }
        ShopDataScope.withUnchanged(token) {
            refreshPendingTasks(context, token.shopId)
        }
        pendingTasks.value
    }

    /**
     * Makes the task due now and starts a round. False when this device may not report or the
     * order has no pending task.
     */
    fun retry(orderId: Long): Boolean {
        if (!isReportingEnabled()) return false
        val context = applicationContext ?: return false
        val shopId = ShopDataScope.currentShopIdOrNull() ?: return false
        val preferences = preferences(context, shopId)
        val key = orderId.toString()
        synchronized(this) {
            if (!pendingIds(preferences).contains(key)) return false
            check(preferences.edit().putLong(NEXT_RETRY_PREFIX + key, 0L).commit()) {
                "订单补报重试持久化失败 orderId=$orderId"
            }
        }
        refreshPendingTasks(context, shopId)
        scheduleProcess()
        return true
    }

    /**
     * Drops the order's task and keeps the order out of the queue from now on. True when the
     * order no longer has a task.
     */
    fun discardPendingTask(orderId: Long, runtime: ShopDataScopeToken): Boolean =
        ShopDataScope.withUnchanged(runtime) {
            val context = applicationContext ?: CoreDatabaseManager.getApplicationContext()
            val preferences = preferences(context, runtime.shopId)
            val discarded = synchronized(this) {
                val editor = preferences.edit()
                    .putStringSet(
                        KEY_DISCARDED_ORDER_IDS,
                        discardedIds(preferences) + orderId.toString()
                    )
                removeTask(editor, preferences, orderId.toString())
                editor.commit()
            }
            refreshPendingTasks(context, runtime.shopId)
            if (discarded) DeskStatusReportQueue.onOrderReportQueueChanged(runtime.shopId, orderId)
            discarded
        }

    /** Discards every pending task of the token's shop. */
    fun clearPendingTasks(runtime: ShopDataScopeToken): Boolean =
        ShopDataScope.withUnchanged(runtime) {
            val context = applicationContext ?: CoreDatabaseManager.getApplicationContext()
            val preferences = preferences(context, runtime.shopId)
            val orderIds = synchronized(this) { pendingIds(preferences) }
            orderIds.all { key ->
                key.toLongOrNull()?.let { discardPendingTask(it, runtime) } ?: true
            }
        }

    /**
     * Removes the whole queue of a shop the device no longer serves. True when the removal was
     * written.
     */
    fun clearForDeviceUnbind(shopId: Long): Boolean {
        if (shopId <= 0L) return true
        val context = applicationContext ?: CoreDatabaseManager.getApplicationContext()
        val cleared = synchronized(this) {
            preferences(context, shopId).edit().clear().commit()
        }
        if (cleared && ShopDataScope.currentShopIdOrNull() == shopId) {
            _pendingTasks.value = emptyList()
        }
        return cleared
    }

    /**
     * Whether an order bound to this desk record still waits for its report, so the desk status
     * report can wait for it. A finished, unreported order not queued yet (the queue fills when a
     * round starts) counts too, unless the user discarded it.
     */
    fun hasPendingForDeskRecord(
        database: CoreRoomDatabase,
        deskRecordId: Long,
        token: ShopDataScopeToken
    ): Boolean {
        ShopDataScope.requireUnchanged(token)
        val context = applicationContext ?: return false
        val preferences = preferences(context, token.shopId)
        val (pending, discarded) = synchronized(this) { pendingIds(preferences) to discardedIds(preferences) }
        val terminal = OrderLifecycleStatus.terminalStatuses.map { it.storageValue }
        return database.orderInfoDao().getByDeskRecordId(deskRecordId, token.shopId).any { order ->
            val key = order.id?.toString() ?: return@any false
            key in pending || (order.orderStatus in terminal && !order.reported && key !in discarded)
        }
    }

    @Synchronized
    internal fun captureResetSnapshot(shopId: Long): Map<String, String> =
        preferences(applicationContext ?: CoreDatabaseManager.getApplicationContext(), shopId)
            .captureResetIndexedRecords(KEY_PENDING_ORDER_IDS, resetRecordPrefixes)

    @Synchronized
    @Throws(JSONException::class)
    internal fun clearResetSnapshot(shopId: Long, snapshot: Map<String, String>): Boolean {
        val context = applicationContext ?: CoreDatabaseManager.getApplicationContext()
        val cleared = preferences(context, shopId)
            .clearResetIndexedRecords(snapshot, KEY_PENDING_ORDER_IDS, resetRecordPrefixes)
        if (cleared) refreshPendingTasks(context, shopId)
        return cleared
    }

    internal fun scheduleProcess() {
        if (!isReportingEnabled()) return
        scope.launch { processPending() }
    }

    /**
     * One round over the current shop's due tasks. Rounds do not overlap; a round asked for while
     * one runs is covered by the retry scheduled at its end.
     */
    internal suspend fun processPending() {
        if (!isReportingEnabled()) return
        val token = ShopDataScope.captureTokenOrNull() ?: return
        val context = applicationContext ?: return
        if (!processing.compareAndSet(false, true)) return
        try {
            withContext(Dispatchers.IO) {
                CoreDatabaseManager.awaitInitialized()
                val database = CoreDatabaseManager.getDatabase()
                val preferences = preferences(context, token.shopId)
                collectUnreportedOrders(database, token, preferences)
                ShopDataScope.withUnchanged(token) { refreshPendingTasks(context, token.shopId) }
                val now = System.currentTimeMillis()
                loadTasks(preferences, token.shopId)
                    .filter { it.nextRetryAtMillis <= now }
                    .forEach { task ->
                        if (!isReportingEnabled() || !CoreOnlineCapability.canUseBackend()) return@forEach
                        processTask(database, token, preferences, task)
                    }
                ShopDataScope.withUnchanged(token) { refreshPendingTasks(context, token.shopId) }
            }
        } finally {
            processing.set(false)
        }
        scheduleNextRetry()
    }

    /**
     * Reports one order. Success marks it reported and removes the task; any failure keeps it for
     * a later retry.
     */
    private suspend fun processTask(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        preferences: SharedPreferences,
        task: OrderReportPendingTask
    ) {
        val key = task.orderId.toString()
        val expected = identity(preferences, key)
        val failure: String? = try {
            ShopDataScope.requireUnchanged(token)
            val result = OrderReportRemoteRepository.submitOrderReport(database, task.orderId, token)
            if (result.result == OrderReportSyncResult.SYNCED) {
                OrderReportStatusStore.markReported(database, task.orderId, token)
                null
            } else {
                "${result.result}: ${result.message}"
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // A shop switch during the request leaves the task for the next round of that shop.
            ShopDataScope.requireUnchanged(token)
            CoreLogger.e(TAG, "订单补报失败 task=$task", e)
            e.message ?: e.javaClass.simpleName
        }
        // The task may have been discarded or cleared while the request ran; then nothing is
        // written back.
        val changed = synchronized(this) {
            if (!isCurrentOrderReportTask(pendingIds(preferences).contains(key), identity(preferences, key), expected)) {
                return@synchronized false
            }
            val editor = preferences.edit()
            if (failure == null) {
                removeTask(editor, preferences, key)
            } else {
                val retryCount = task.retryCount + 1
                editor.putInt(RETRY_COUNT_PREFIX + key, retryCount)
                    .putLong(
                        NEXT_RETRY_PREFIX + key,
                        OrderReportRetryPolicy.nextRetryAt(retryCount, System.currentTimeMillis())
                    )
                    .putString(LAST_ERROR_PREFIX + key, failure)
            }
            check(editor.commit()) { "订单补报待办持久化失败 task=$task" }
            true
        }
        if (changed && failure == null) {
            CoreLogger.i(TAG, "订单补报成功 shopId=${task.shopId} orderId=${task.orderId}")
            DeskStatusReportQueue.onOrderReportQueueChanged(task.shopId, task.orderId)
        }
    }

    /**
     * Keeps one delayed wake-up, at the earliest pending retry time of the current shop.
     */
    private fun scheduleNextRetry() {
        val next = pendingTasks.value.minOfOrNull { it.nextRetryAtMillis } ?: return
        synchronized(retryScheduleLock) {
            val scheduled = scheduledRetryAt
            if (scheduled != null && scheduled <= next) return
            scheduledRetryJob?.cancel()
            scheduledRetryAt = next
            scheduledRetryJob = scope.launch { retryScheduledProcess(next) }
        }
    }

    /**
     * Adds a task for each unreported finished order of the shop that has none and was not
     * discarded. Existing tasks keep their retry state.
     */
    private fun collectUnreportedOrders(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        preferences: SharedPreferences
    ) {
        ShopDataScope.requireUnchanged(token)
        val unreported = database.orderInfoDao()
            .getByStatuses(OrderLifecycleStatus.terminalStatuses.map { it.storageValue }, token.shopId)
            .filter { !it.reported }
            .mapNotNull { order -> order.id?.takeIf { it > 0L } }
        if (unreported.isEmpty()) return
        ShopDataScope.withUnchanged(token) {
            synchronized(this) {
                val pending = pendingIds(preferences)
                val discarded = discardedIds(preferences)
                val added = unreported.map(Long::toString).filter { it !in pending && it !in discarded }
                if (added.isEmpty()) return@synchronized
                val now = System.currentTimeMillis()
                val editor = preferences.edit().putStringSet(KEY_PENDING_ORDER_IDS, pending + added)
                added.forEach { key ->
                    editor.putInt(RETRY_COUNT_PREFIX + key, 0)
                        .putLong(NEXT_RETRY_PREFIX + key, 0L)
                        .putString(LAST_ERROR_PREFIX + key, "")
                        .putLong(CREATED_PREFIX + key, now)
                        .putLong(VERSION_PREFIX + key, preferences.getLong(VERSION_PREFIX + key, 0L) + 1L)
                        .putString(TASK_ID_PREFIX + key, UUID.randomUUID().toString())
                }
                check(editor.commit()) { "订单补报待办持久化失败 shopId=${token.shopId}" }
            }
        }
    }

    private fun removeTask(editor: SharedPreferences.Editor, preferences: SharedPreferences, key: String) {
        editor.putStringSet(KEY_PENDING_ORDER_IDS, pendingIds(preferences) - key)
        resetRecordPrefixes.forEach { prefix -> editor.remove(prefix + key) }
    }

    private fun identity(preferences: SharedPreferences, key: String): OrderReportPendingIdentity =
        OrderReportPendingIdentity(
            version = preferences.getLong(VERSION_PREFIX + key, 0L),
            taskId = preferences.getString(TASK_ID_PREFIX + key, null)
        )

    private fun pendingIds(preferences: SharedPreferences): Set<String> =
        preferences.getStringSet(KEY_PENDING_ORDER_IDS, emptySet()).orEmpty().toSet()

    private fun discardedIds(preferences: SharedPreferences): Set<String> =
        preferences.getStringSet(KEY_DISCARDED_ORDER_IDS, emptySet()).orEmpty().toSet()

    internal fun refreshPendingTasks() {
        val context = applicationContext ?: return
        val shopId = ShopDataScope.currentShopIdOrNull() ?: return
        refreshPendingTasks(context, shopId)
    }

    internal fun refreshPendingTasks(context: Context, shopId: Long) {
        synchronized(this) {
            _pendingTasks.value = loadTasks(preferences(context, shopId), shopId)
            cacheReadyShopId = shopId
        }
    }

    /**
     * Entries that cannot be read are logged and skipped but left in storage.
     */
    private fun loadTasks(preferences: SharedPreferences, shopId: Long): List<OrderReportPendingTask> =
        synchronized(this) {
            pendingIds(preferences).mapNotNull { key ->
                try {
                    val orderId = requireNotNull(key.toLongOrNull()?.takeIf { it > 0L }) {
                        "订单补报待办缺少有效订单 shopId=$shopId key=$key"
                    }
                    OrderReportPendingTask(
                        shopId = shopId,
                        orderId = orderId,
                        retryCount = preferences.getInt(RETRY_COUNT_PREFIX + key, 0),
                        nextRetryAtMillis = preferences.getLong(NEXT_RETRY_PREFIX + key, 0L),
                        lastError = preferences.getString(LAST_ERROR_PREFIX + key, null).orEmpty(),
                        createdAtMillis = preferences.getLong(CREATED_PREFIX + key, 0L)
                    )
                } catch (e: Exception) {
                    CoreLogger.e(TAG, "订单补报待办解码失败 shopId=$shopId key=$key", e)
                    null
                }
            }.sortedBy { it.createdAtMillis }
        }

    /**
     * One file per shop, for example shop 42 uses order_report_queue_42. A non-positive shop ID
     * throws.
     */
    private fun preferences(context: Context, shopId: Long): SharedPreferences {
        require(shopId > 0L) { "订单补报队列缺少有效店铺 ID" }
        return context.getSharedPreferences("${PREFERENCE_NAME}_$shopId", Context.MODE_PRIVATE)
    }
}
