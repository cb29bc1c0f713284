/*
 * Keeps a per-shop queue of desk status reports in SharedPreferences and replays them to the
 * backend when this device is the host provider. Each queue holds a set of pending desk ids plus
 * prefixed fields per desk. enqueue validates the desk, writes a new version and task id,
 * publishes the reloaded list and schedules processing. processPending loads the stored tasks for
 * the captured shop token. processTask rechecks that a task is still the stored version and still
 * matches local desk state before calling DeskStatusRemoteRepository. Success or a rejected
 * request removes the entry, other failures charge roundBudget and may schedule one delayed retry.
 */
package com.selvero.xyxpos.core.data.desk

import android.content.Context
import android.content.SharedPreferences
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.core.data.order.OrderReportQueue
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.OrderVoidStore
import com.selvero.xyxpos.core.data.reset.captureResetIndexedRecords
import com.selvero.xyxpos.core.data.reset.clearResetIndexedRecords
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.ReportRoundBudget
import com.selvero.xyxpos.core.data.sync.SyncEventLedger
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.log.diagnosticOrNull
import com.selvero.xyxpos.core.network.CoreNetworkException
import com.selvero.xyxpos.core.network.CoreOnlineCapability
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import org.json.JSONException

object DeskStatusReportQueue {
    private const val TAG = "DeskStatusReportQueue"
    private const val PREFERENCE_NAME = "desk_status_report_queue"
    private const val KEY_PENDING_DESK_IDS = "pending_desk_ids"
    /**
     * scheduleRetry waits this long, 15 seconds, before running processPending again.
     */
    private const val RETRY_DELAY_MILLIS = 15_000L
    /**
     * Per-desk fields are stored as prefix plus desk id, so desk 12's status lives under
     * "status_12" and its version under "version_12".
     */
    private const val STATUS_PREFIX = "status_"
    private const val RECORD_PREFIX = "record_"
    private const val VERSION_PREFIX = "version_"
    private const val CREATED_PREFIX = "created_"
    private const val TASK_ID_PREFIX = "task_id_"
    private const val REQUEST_PREFIX = "request_"

    /**
     * The SupervisorJob keeps one failed launched run from cancelling later ones, and uncaught
     * failures go to the CoreCoroutineFailures handler.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler(TAG)
    )

    /**
     * Stays null until initialize runs. While it is null, enqueue returns false and processPending
     * and refreshPendingTasks do nothing.
     */
    @Volatile
    internal var applicationContext: Context? = null
    internal val processingClaims = DeskStatusReportClaimRegistry()
    /**
     * enqueue resets the budget per shop and desk, processTask asks canAttempt before working, and
     * finishTask charges a failure. Its result decides whether another retry is scheduled.
     */
    internal val roundBudget = ReportRoundBudget()
    /**
     * Set while a delayed retry coroutine is waiting, so at most one delay is pending at a time.
     */
    internal val retryScheduled = AtomicBoolean(false)
    private val initialized = AtomicBoolean(false)

    /**
     * Holds the current shop's tasks in ascending createdAtMillis order. It is replaced wholesale
     * by the refresh functions.
     */
    private val _pendingTasks = MutableStateFlow<List<DeskStatusPendingTask>>(emptyList())
    val pendingTasks: StateFlow<List<DeskStatusPendingTask>> = _pendingTasks.asStateFlow()

    // 每个待办桌台的字段前缀，用于重置快照和清理失败时的回滚。
    private val resetRecordPrefixes = listOf(
        STATUS_PREFIX,
        RECORD_PREFIX,
        VERSION_PREFIX,
        CREATED_PREFIX,
        TASK_ID_PREFIX,
        REQUEST_PREFIX
    )

    /**
     * The context is stored before the once-only check, so later calls still update it. Only the
     * first call launches processPending, and later calls just reload the published list.
     */
    fun initialize(context: Context) {
        applicationContext = context.applicationContext
        if (!initialized.compareAndSet(false, true)) {
            refreshPendingTasks()
            return
        }
        scope.launch { processPending() }
    }

    /**
     * 入队时 [expectedShopToken] 必须与当前店铺一致。缺少有效店铺、桌台不属于该店铺，
     * 或开台记录与桌台不匹配时不入队并返回 false。
     */
    fun enqueue(
        deskInfo: DeskInfoEntity,
        useStatus: DeskStatusEnum,
        deskRecord: DeskRecordEntity? = null,
        expectedShopToken: ShopDataScopeToken = ShopDataScope.captureToken()
    ): Boolean {
        // Rejects the request when initialize has not run, when the desk id or shop id is not
        // positive, or when the desk's deptId differs from the token's shop.
        val context = applicationContext ?: return false
        val shopId = expectedShopToken.shopId
        if (deskInfo.id <= 0L || shopId <= 0L || deskInfo.deptId != shopId) return false
        // An occupied status (USING or DINING) is only queued together with a desk record that has
        // an id.
        if (useStatus in setOf(DeskStatusEnum.USING, DeskStatusEnum.DINING) && deskRecord?.id == null) {
            return false
        }
        // A supplied record must belong to the same shop and desk. For example, a record with
        // deskId 5 is refused for desk 6.
        if (deskRecord != null && (deskRecord.deptId != shopId || deskRecord.deskId != deskInfo.id)) {
            return false
        }
        ShopDataScope.withUnchanged(expectedShopToken) {
            val preferences = preferences(context, shopId)
            synchronized(this) {
                val deskKey = deskInfo.id.toString()
                val pendingIds = preferences.getStringSet(KEY_PENDING_DESK_IDS, emptySet())
                    .orEmpty()
                    .toMutableSet()
                val requestIdentity = deskStatusRequestIdentity(useStatus, deskRecord)
                // When isDuplicateDeskStatusRequest matches the index flag and stored request
                // identity against the new identity, nothing is rewritten. Only the budget is
                // reset, giving the existing task a fresh round.
                if (isDuplicateDeskStatusRequest(
                        indexed = pendingIds.contains(deskKey),
                        previous = preferences.getString(REQUEST_PREFIX + deskKey, null),
                        incoming = requestIdentity
                    )
                ) {
                    roundBudget.reset(shopId, deskInfo.id)
                    return@withUnchanged
                }
                // newlyAdded is false when the desk already has a pending entry, in which case the
                // new status overwrites it in place.
                val newlyAdded = pendingIds.add(deskKey)
                // The version grows on every accepted write: a stored 3 becomes 4, and a missing
                // value becomes 1. Together with the fresh UUID task id, this lets isStillPending
                // tell that a task loaded earlier has been superseded.
                val version = preferences.getLong(VERSION_PREFIX + deskKey, 0L) + 1L
                val editor = preferences
                    .edit()
                    .putStringSet(KEY_PENDING_DESK_IDS, pendingIds)
                    .putString(STATUS_PREFIX + deskKey, useStatus.remoteValue)
                    .putLong(RECORD_PREFIX + deskKey, deskRecord?.id ?: 0L)
                    .putLong(VERSION_PREFIX + deskKey, version)
                    .putString(TASK_ID_PREFIX + deskKey, UUID.randomUUID().toString())
                    .putString(REQUEST_PREFIX + deskKey, requestIdentity)
                // The creation time is only written on first insertion. Re-enqueueing a desk
                // therefore keeps its position in loadTasks' createdAtMillis ordering.
                if (newlyAdded) {
                    editor.putLong(CREATED_PREFIX + deskKey, System.currentTimeMillis())
                }
                // commit is synchronous. A failed write throws IllegalStateException before the
                // budget reset, publication or scheduling.
                check(editor.commit()) {
                    "桌台状态待办持久化失败 deskId=${deskInfo.id}"
                }
                roundBudget.reset(shopId, deskInfo.id)
            }
        }
        // Publication and scheduling run outside the lock. scheduleProcess does nothing unless
        // this device is the host provider.
        refreshPendingTasks()
        scheduleProcess()
        return true
    }

    /**
     * 按订单绑定的开台记录，将该桌台的当前状态入队补报。
     */
    fun enqueueCurrentForOrder(
        orderId: Long,
        expectedShopToken: ShopDataScopeToken,
        database: CoreRoomDatabase
    ): Boolean {
        // Every exit goes through this helper, so the shop token is rechecked after the database
        // reads before any answer is returned.
        fun result(value: Boolean): Boolean {
            ShopDataScope.requireUnchanged(expectedShopToken)
            return value
        }
        ShopDataScope.requireUnchanged(expectedShopToken)
        if (applicationContext == null) return result(false)
        val shopId = expectedShopToken.shopId
        val order = database.orderInfoDao().getByIdForShop(orderId, shopId)
            ?: OrderVoidStore.loadBundle(database, shopId, orderId)?.order
            ?: return result(false)
        // A settled order on a device that is not the host provider needs no desk report and
        // counts as success.
        if (OrderLifecycleStatus.fromStorageValue(order.orderStatus) == OrderLifecycleStatus.SETTLE &&
            OrderSyncBridge.isHostProvider?.invoke() != true
        ) {
            return result(true)
        }
        // No bound record or no desk on the record means nothing to report (true). A bound record
        // id whose record cannot be found returns false.
        val boundRecordId = order.deskRecordId ?: return result(true)
        val boundRecord = database.deskRecordDao().getById(boundRecordId, shopId) ?: return result(false)
        val boundDeskId = boundRecord.deskId ?: return result(true)
        val deskInfo = database.deskInfoDao().getById(boundDeskId, shopId) ?: run {
            // 桌台已不存在时没有可上报的当前桌态，按成功处理。
            CoreLogger.i(
                TAG,
                "订单引用的餐桌已不存在，无当前桌态可上报 orderId=$orderId shopToken=$expectedShopToken boundRecord=$boundRecord"
            )
            return result(true)
        }
        val activeRecord = database.deskRecordDao().getActiveByDeskId(boundDeskId, shopId)
        // 旧订单的迟到回调不能覆盖新开桌态，也不能为已经换台的历史订单新建补报。
        if (activeRecord?.id != boundRecordId) {
            CoreLogger.i(
                TAG,
                "忽略旧订单桌态回调 orderId=$orderId deskId=$boundDeskId " +
                        "boundRecordId=$boundRecordId activeRecordId=${activeRecord?.id}"
            )
            return result(true)
        }
        // The status reported is the desk's current stored status, not one derived from the order.
        val status = DeskStatusEnum.fromValue(deskInfo.useStatus)
        ShopDataScope.requireUnchanged(expectedShopToken)
        val enqueued = enqueue(deskInfo, status, activeRecord, expectedShopToken)
        ShopDataScope.requireUnchanged(expectedShopToken)
        return enqueued
    }

    /**
     * Resets the budget for every desk. A non-positive shop id only clears the published list,
     * since preferences would reject it.
     */
    fun onShopContextChanged(shopId: Long) {
        roundBudget.reset()
        if (shopId <= 0L) {
            _pendingTasks.value = emptyList()
            return
        }
        refreshPendingTasks()
        scheduleProcess()
    }


    /**
     * 返回当前待办数量。
     */
    fun pendingCount(): Int = pendingTasks.value.size

    /**
     * When an order report changes for the current shop, the budget of the desk tied to that
     * order's record is reset, so a desk task that was waiting on that order report can be tried
     * again. Processing is scheduled even if the lookup fails.
     */
    internal fun onOrderReportQueueChanged(shopId: Long, orderId: Long) {
        if (ShopDataScope.currentShopIdOrNull() != shopId) return
        try {
            val database = CoreDatabaseManager.getDatabase()
            val orderRecordId = database.orderInfoDao().getByIdForShop(orderId, shopId)?.deskRecordId
            val deskId = orderRecordId?.let { database.deskRecordDao().getById(it, shopId)?.deskId }
            deskId?.let { roundBudget.reset(shopId, it) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            CoreLogger.e(
                TAG,
                "关联桌态恢复调度失败 shopId=$shopId orderId=$orderId",
                e
            )
        }
        scheduleProcess()
    }

    /**
     * Falls back to CoreDatabaseManager's application context when initialize has not run yet.
     */
    @Synchronized
    internal fun captureResetSnapshot(shopId: Long): Map<String, String> =
        preferences(applicationContext ?: CoreDatabaseManager.getApplicationContext(), shopId).captureResetIndexedRecords(
            KEY_PENDING_DESK_IDS,
            resetRecordPrefixes
        )

    /**
     * The published list is reloaded only when clearResetIndexedRecords reports that it cleared
     * the snapshot.
     */
    @Synchronized
    @Throws(JSONException::class)
    internal fun clearResetSnapshot(shopId: Long, snapshot: Map<String, String>): Boolean {
        val context = applicationContext ?: CoreDatabaseManager.getApplicationContext()
        val cleared = preferences(context, shopId).clearResetIndexedRecords(
            snapshot,
            KEY_PENDING_DESK_IDS,
            resetRecordPrefixes
        )
        if (cleared)
            refreshPendingTasks(context, shopId)
        return cleared
    }

    internal fun scheduleProcess() {
        if (OrderSyncBridge.isHostProvider?.invoke() != true) return
        scope.launch { processPending() }
    }

    /**
     * Returns without work unless this device is the host provider and a shop token can be
     * captured. All reads then use that token's shop id.
     */
    internal suspend fun processPending() {
        if (OrderSyncBridge.isHostProvider?.invoke() != true) return
        val token = ShopDataScope.captureTokenOrNull() ?: return
        val database = CoreDatabaseManager.getDatabase()
        withContext(Dispatchers.IO) {
            val context = applicationContext ?: return@withContext
            val shopId = token.shopId
            // Claims are keyed by database, token and desk, so overlapping runs from initialize,
            // scheduleProcess and scheduleRetry never report the same desk twice. The claim is
            // released in finally even when the task throws.
            val queuePreferences = preferences(context, shopId)
            // supervisorScope keeps a failing child coroutine started inside processPendingTasks
            // from cancelling its siblings.
            supervisorScope {
                processPendingTasks(loadTasks(queuePreferences, shopId), database, token, queuePreferences, context)
            }
        }
    }

    /**
     * 补报单个桌台待办。单项失败只标记重试，不影响其他待办。
     */
    internal suspend fun processTask(
        database: CoreRoomDatabase,
        processingShopToken: ShopDataScopeToken,
        preferences: android.content.SharedPreferences,
        task: DeskStatusPendingTask
    ) {
        // Checks run in order: budget, still-pending, local desk and record, current state,
        // pending order report, then the request. Each early return leaves shouldRetry as set at
        // that point, and finally acts on that value.
        val shopId = processingShopToken.shopId
        ShopDataScope.requireUnchanged(processingShopToken)
        // An exhausted budget returns before the try, so finishTask is not reached and the entry
        // stays stored.
        if (!roundBudget.canAttempt(shopId, task.deskId)) return
        var shouldRetry = false
        try {
            // A superseded task returns with shouldRetry false, so finishTask does nothing and the
            // newer version is left for its own run.
            if (!isStillPending(preferences, task)) return
            val deskInfo = database.deskInfoDao().getById(task.deskId, shopId)
            val deskRecord = task.deskRecordId
                .takeIf { it > 0L }
                ?.let { database.deskRecordDao().getById(it, shopId) }
            // A desk missing from the local database is retried rather than dropped.
            if (deskInfo == null) {
                shouldRetry = true
                return
            }
            if (task.useStatus in setOf(DeskStatusEnum.USING, DeskStatusEnum.DINING) &&
                deskRecord == null
            ) {
                shouldRetry = true
                return
            }
            // When DeskStatusPendingConsistencyPolicy says the queued state no longer matches the
            // local desk, the entry is removed without any request being sent.
            if (!isCurrentDeskState(processingShopToken, database, task, shopId)) {
                removeIfUnchanged(preferences, task)
                return
            }
            // A pending order report for the same desk record defers the desk report.
            // onOrderReportQueueChanged later resets this desk's budget.
            if (deskRecord?.id?.let {
                    OrderReportQueue.hasPendingForDeskRecord(database, it, processingShopToken)
                } == true
            ) {
                shouldRetry = true
                return
            }
            // Any non-cancellation failure in the last checks or in the request becomes
            // Result.failure, so it is logged and handled below. The returns inside exit
            // processTask itself.
            val reportResult = try {
                // The pending, shop and current-state checks are repeated around
                // requireNoPendingDeskReport, because enqueue or a shop change can happen between
                // the earlier checks and the request.
                if (!isStillPending(preferences, task)) return
                ShopDataScope.requireUnchanged(processingShopToken)
                ConfirmedLocalMutation.requireNoPendingDeskReport(database, processingShopToken, task.deskId)
                if (!isStillPending(preferences, task)) return
                ShopDataScope.requireUnchanged(processingShopToken)
                if (!isCurrentDeskState(processingShopToken, database, task, shopId)) {
                    removeIfUnchanged(preferences, task)
                    return
                }
                // 请求前捕获账本批次，后台确认成功后只标记这一批。
                val changeKey = task.deskId.toString()
                // The ledger batch is captured before the request, so only changes seen before
                // sending are marked acknowledged after success.
                val captured = SyncEventLedger.captureBackendAcknowledgementBatch(
                    database,
                    processingShopToken,
                    shopId,
                    changeKey,
                    "TABLE_STATUS_CHANGED"
                )
                // Pairs the repository's boolean outcome with the captured batch for the
                // completion step.
                Result.success(
                    DeskStatusRemoteRepository.changeDeskStatus(deskInfo, task.useStatus, deskRecord) to captured
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            reportResult.exceptionOrNull()?.let {
                CoreLogger.e(
                    TAG,
                    "桌台状态补报失败 task=$task generation=${processingShopToken.generation}",
                    it
                )
            }
            // A CoreNetworkException flagged requestRejected is final: the entry is removed and no
            // retry is charged.
            if ((reportResult.exceptionOrNull() as? CoreNetworkException)?.requestRejected == true) {
                ShopDataScope.withUnchanged(processingShopToken) { removeIfUnchanged(preferences, task) }
                return
            }
            val report = reportResult.getOrNull()
            // A failure or a false result keeps the entry and charges a retry.
            if (report == null || !report.first) {
                shouldRetry = true
                return
            }
            try {
                // After backend success, completeDeskStatusReport is given the ledger
                // acknowledgement and the entry removal. A failure there keeps the entry and
                // retries, even though the backend already accepted the report.
                completeDeskStatusReport(
                    { SyncEventLedger.markCapturedBackendAcknowledged(report.second) },
                    {
                        ShopDataScope.withUnchanged(processingShopToken) {
                            removeIfUnchanged(preferences, task)
                        }
                    }
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                shouldRetry = true
                CoreLogger.e(
                    TAG,
                    "桌台后台成功后本地收尾失败 task=$task generation=${processingShopToken.generation}",
                    e
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // If the shop changed, requireUnchanged throws out of this handler before shouldRetry
            // is set. finally then calls finishTask with false, which does nothing.
            ShopDataScope.requireUnchanged(processingShopToken)
            shouldRetry = true
            CoreLogger.e(TAG, "桌态单项隔离 shopId=$shopId task=$task", e)
        } finally {
            // Runs on every path inside the try, including the early returns and the
            // rejected-request removal.
            finishTask(processingShopToken, preferences, task, shopId, shouldRetry)
        }
    }

    /**
     * A missing desk counts as not current. The record counts as closed when there is no active
     * record or it is not runtime active.
     */
    private fun isCurrentDeskState(
        processingShopToken: ShopDataScopeToken,
        database: CoreRoomDatabase,
        task: DeskStatusPendingTask,
        shopId: Long
    ): Boolean {
        ShopDataScope.requireUnchanged(processingShopToken)
        val deskInfo = database.deskInfoDao().getById(task.deskId, shopId) ?: return false
        val activeRecord = database.deskRecordDao().getActiveByDeskId(task.deskId, shopId)
        return DeskStatusPendingConsistencyPolicy.isStillCurrent(
            pendingStatus = task.useStatus,
            pendingRecordId = task.deskRecordId,
            currentStatus = DeskStatusEnum.fromValue(deskInfo.useStatus),
            currentRecordId = activeRecord?.id,
            currentRecordClosed = activeRecord?.isRuntimeActive() != true
        )
    }

    private fun finishTask(
        processingShopToken: ShopDataScopeToken,
        preferences: android.content.SharedPreferences,
        task: DeskStatusPendingTask,
        shopId: Long,
        shouldRetry: Boolean
    ) {
        // Only failed attempts are charged. A superseded task yields null and is left untouched.
        if (!shouldRetry) return
        val hasNext = synchronized(this) {
            if (!isStillPending(preferences, task)) return@synchronized null
            ShopDataScope.withPublishedBinding(processingShopToken) {
                roundBudget.failed(shopId, task.deskId, true)
            }
        }
        // true from roundBudget.failed schedules a retry only if the backend is usable now. false
        // means the round is spent, and the stored entry waits for a budget reset.
        if (hasNext == true && CoreOnlineCapability.canUseBackend()) scheduleRetry()
        if (hasNext == false) CoreLogger.w(
            TAG,
            "桌态补报本轮已耗尽，保留原待办等待恢复 task=$task"
        )
    }

    /**
     * The compare-and-set lets only the first caller start a delay. The flag is cleared before
     * processPending, so failures in that run can schedule the next retry.
     */
    internal fun scheduleRetry() {
        if (!retryScheduled.compareAndSet(false, true)) return
        scope.launch {
            delay(RETRY_DELAY_MILLIS)
            retryScheduled.set(false)
            processPending()
        }
    }

    /**
     * A task is current only while its desk is indexed and the stored version and task id equal
     * those it was loaded with. For example, a task loaded at version 4 is stale once enqueue has
     * written version 5.
     */
    private fun isStillPending(preferences: android.content.SharedPreferences, task: DeskStatusPendingTask): Boolean =
        synchronized(this) {
            val deskKey = task.deskId.toString()
            isCurrentDeskStatusPendingTask(
                indexed = preferences
                    .getStringSet(KEY_PENDING_DESK_IDS, emptySet())
                    .orEmpty()
                    .contains(deskKey),
                currentVersion = preferences.getLong(VERSION_PREFIX + deskKey, 0L),
                currentTaskId = preferences.getString(TASK_ID_PREFIX + deskKey, null),
                expectedVersion = task.changeVersion,
                expectedTaskId = task.taskId
            )
        }

    /**
     * Returns false without writing when the task was superseded, so a newer enqueue is never
     * deleted.
     */
    private fun removeIfUnchanged(
        preferences: android.content.SharedPreferences,
        task: DeskStatusPendingTask
    ): Boolean = synchronized(this) {
        val deskKey = task.deskId.toString()
        if (!isStillPending(preferences, task)) return@synchronized false
        val pendingIds = preferences.getStringSet(KEY_PENDING_DESK_IDS, emptySet())
            .orEmpty()
            .toMutableSet()
        val originalIds = pendingIds.toSet()
        // The original typed values are read before removal so a failed commit can be rolled back.
        val allValues = preferences.all
        // 缺失的字段也记为 null，回滚时一并移除。
        val originalValues = resetRecordPrefixes.associate { prefix ->
            (prefix + deskKey) to allValues[prefix + deskKey]
        }
        pendingIds.remove(deskKey)
        val cleanupApplied = preferences
            .edit()
            .putStringSet(KEY_PENDING_DESK_IDS, pendingIds)
            .remove(STATUS_PREFIX + deskKey)
            .remove(RECORD_PREFIX + deskKey)
            .remove(VERSION_PREFIX + deskKey)
            .remove(CREATED_PREFIX + deskKey)
            .remove(TASK_ID_PREFIX + deskKey)
            .remove(REQUEST_PREFIX + deskKey)
            .commit()
        // If the removal commit fails, the index and each field are rewritten as they were. The
        // cleanup failure is then always thrown, with any rollback failure attached as suppressed.
        if (!cleanupApplied) {
            val failure = IllegalStateException("桌台状态待办清理失败 task=$task")
            try {
                val restored = preferences
                    .edit()
                    .putStringSet(KEY_PENDING_DESK_IDS, originalIds)
                originalValues.forEach { (key, value) ->
                    when (value) {
                        null -> restored.remove(key)
                        is String -> restored.putString(key, value)
                        is Long -> restored.putLong(key, value)
                        else -> error("桌台待办原字段类型无效 key=$key value=$value")
                    }
                }
                check(restored.commit()) { "桌台待办恢复落盘失败 task=$task" }
            } catch (e: Exception) {
                failure.addSuppressed(e)
            }
            throw failure
        }
        true
    }

    /**
     * Does nothing until a context exists and a current shop id is available.
     */
    internal fun refreshPendingTasks() {
        val context = applicationContext ?: return
        val shopId = ShopDataScope.currentShopIdOrNull() ?: return
        refreshPendingTasks(context, shopId)
    }

    internal fun refreshPendingTasks(context: Context, shopId: Long) {
        synchronized(this) {
            _pendingTasks.value = loadTasks(preferences(context, shopId), shopId)
        }
    }

    /**
     * 重新加载待办，并仅在店铺绑定仍为 [expectedToken] 时发布。
     */
    internal fun refreshPendingTasksForBinding(
        context: Context,
        expectedToken: ShopDataScopeToken
    ) {
        // Tasks are loaded under the lock and published only through withPublishedBinding for the
        // expected token.
        synchronized(this) {
            val next = loadTasks(
                preferences(context, expectedToken.shopId),
                expectedToken.shopId
            )
            ShopDataScope.withPublishedBinding(expectedToken) {
                _pendingTasks.value = next
            }
        }
    }

    /**
     * Missing fields default to 0 or null. Entries without a creation time (0) sort first.
     */
    internal fun loadTasks(
        preferences: android.content.SharedPreferences,
        shopId: Long,
        onDecodeFailure: () -> Unit = {}
    ): List<DeskStatusPendingTask> = synchronized(this) {
        val pendingIds = preferences.getStringSet(KEY_PENDING_DESK_IDS, emptySet())
            .orEmpty()

        pendingIds.mapNotNull { key ->
            try {
                // An index key that is not a positive number is treated as a decode failure. It is
                // logged and skipped rather than failing the whole load.
                val deskId = key.toLongOrNull()
                    ?.takeIf { it > 0L }
                    ?: throw IllegalArgumentException(
                        "桌态待办缺少有效桌台身份 shopId=$shopId deskKey=$key"
                    )
                DeskStatusPendingTask(
                    shopId = shopId,
                    deskId = deskId,
                    useStatus = DeskStatusEnum.fromValue(preferences.getString(STATUS_PREFIX + key, null)),
                    deskRecordId = preferences.getLong(RECORD_PREFIX + key, 0L),
                    changeVersion = preferences.getLong(VERSION_PREFIX + key, 0L),
                    createdAtMillis = preferences.getLong(CREATED_PREFIX + key, 0L),
                    taskId = preferences.getString(TASK_ID_PREFIX + key, null)
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                onDecodeFailure()
                // The full preference map is attached to the diagnostic. If reading it fails, that
                // failure is added as suppressed and a placeholder text is logged instead.
                val raw: Any = try {
                    preferences.all
                } catch (readFailure: CancellationException) {
                    throw readFailure
                } catch (readFailure: Throwable) {
                    e.addSuppressed(readFailure)
                    "原始存储读取失败，未取得完整原文"
                }
                diagnosticOrNull("desk_pending_decode") {
                    CoreLogger.e(
                        TAG,
                        "桌态待办解码失败 shopId=$shopId deskKey=$key raw=$raw",
                        e
                    )
                }
                null
            }
        }.sortedBy { it.createdAtMillis }
    }

    /**
     * Each shop has its own file; shop 7 uses "desk_status_report_queue_7". require throws
     * IllegalArgumentException for shop ids of 0 or less.
     */
    internal fun preferences(context: Context, shopId: Long): SharedPreferences {
        require(shopId > 0L) { "桌台状态队列缺少有效店铺 ID" }
        return context.getSharedPreferences(
            "${PREFERENCE_NAME}_$shopId",
            Context.MODE_PRIVATE
        )
    }
}
