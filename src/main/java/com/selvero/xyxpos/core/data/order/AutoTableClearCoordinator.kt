/*
 * Schedules, runs and cancels delayed desk-clearing tasks for each shop, and acts only when the
 * device reports itself as host. Entry points launch work on a private IO scope. scheduleRecord
 * works out an execute time from the record's close time plus the configured delay, persists the
 * task, then startTask registers a coroutine in jobs and starts it. When the delay ends,
 * executeTask checks the origin, host role, stored task, settings and desk state again before
 * cleaning. A job does nothing unless its task is still in AutoTableClearTaskStore, so removing
 * the stored task is what cancels it for good. Failures retry with a one-minute delay, and
 * reconcileCurrentSettings rebuilds jobs from the store and from desk records.
 */
package com.selvero.xyxpos.core.data.order

import android.content.Context
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskLifecycleStatus
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettingsStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.core.util.KeyedSuspendOperationGate
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 自动清台协调器：按 shop 调度、执行和取消自动清台任务。
 */
object AutoTableClearCoordinator {
    private const val TAG = "AutoTableClear"
    /**
     * Delay before a failed task runs again; the retry's executeAtMillis is the current time plus
     * this, so 60 seconds after the failure.
     */
    private const val RETRY_DELAY_MILLIS = 60_000L
    /**
     * A failed task is retried only while its attempts count is below this value, and each retry
     * adds one to attempts.
     */
    private const val MAX_ATTEMPTS = 3

    /**
     * SupervisorJob keeps one failed launch from cancelling sibling launches, such as the two
     * started together after settlement.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler(TAG))
    /**
     * Running jobs keyed by stableJobKey(); the shop and desk cancellation methods find entries by
     * the prefixes "shopId:" and "shopId:deskId:". A job's finally block removes its own entry.
     */
    internal val jobs = ConcurrentHashMap<String, AutoTableClearRunningTask>()
    /**
     * Serialises scheduling per (shopId, deskRecordId) pair, so two calls for the same record
     * cannot persist and start tasks at the same time.
     */
    private val recordGate = KeyedSuspendOperationGate<Pair<Long, Long>>()

    /**
     * 只读取当前 shop 的待执行任务快照。
     */
    suspend fun loadPendingExecuteAtByDeskRecordId(context: Context): Map<Long, Long> =
        withContext(Dispatchers.IO) {
            // Entries are filtered by shopId again after the per-shop read. If two tasks share a
            // deskRecordId, associate keeps the last one.
            DeviceShopContextStore.withCurrentShopId(context) { tokenShopId ->
                AutoTableClearTaskStore.read(context, tokenShopId)
                    .asSequence()
                    .filter { it.shopId == tokenShopId }
                    .associate { it.deskRecordId to it.executeAtMillis }
            }
        }

    /**
     * 结算后在后台协程中应用自动清台策略。
     */
    fun applyPostSettlementPolicyAsync(
        context: Context,
        database: CoreRoomDatabase,
        orderId: Long,
        expectedShopToken: ShopDataScopeToken,
    ) {
        // Desk status notification and clear scheduling run as separate coroutines with no
        // ordering between them, and a failure in one does not stop the other.
        scope.launch {
            notifyPostSettlementDeskStatus(
                database = database,
                orderId = orderId,
                expectedShopToken = expectedShopToken,
            )
        }
        scope.launch {
            scheduleClearForSettledOrder(
                context = context,
                database = database,
                orderId = orderId,
                expectedShopToken = expectedShopToken,
            )
        }
    }

    /**
     * 桌单策略入口通过后台协程访问 Room。
     */
    fun applyDeskRecordPolicyAsync(
        context: Context,
        database: CoreRoomDatabase,
        recordId: Long,
        token: ShopDataScopeToken,
    ) {
        // Fire-and-forget: the caller gets no result or failure, and any error reaches only the
        // scope's handler.
        scope.launch {
            scheduleRecord(
                context = context,
                database = database,
                deskRecordId = recordId,
                expectedShopToken = token,
            )
        }
    }

    internal suspend fun scheduleRecord(
        context: Context,
        database: CoreRoomDatabase,
        deskRecordId: Long,
        expectedShopToken: ShopDataScopeToken,
    ) {
        // 同一 shop 的同一桌单串行调度
        recordGate.runExclusive(expectedShopToken.shopId to deskRecordId) {
            scheduleRecordExclusive(
                context = context,
                database = database,
                deskRecordId = deskRecordId,
                expectedShopToken = expectedShopToken,
            )
        }
    }

    /**
     * 按桌单当前状态登记自动清台任务：仅主机端、桌单待清台且设置开启时，按关台时间加延迟计算执行时间。
     */
    private suspend fun scheduleRecordExclusive(
        context: Context,
        database: CoreRoomDatabase,
        deskRecordId: Long,
        expectedShopToken: ShopDataScopeToken,
    ) {
        // Stops before any read or write if the caller was cancelled, for example while it waited
        // at recordGate.
        currentCoroutineContext().ensureActive()
        ShopDataScope.requirePublishedBinding(expectedShopToken)
        // Only the host device schedules table clearing; a missing provider counts as not host.
        if (OrderSyncBridge.isHostProvider?.invoke() != true) return
        val record = database.deskRecordDao().getById(deskRecordId, expectedShopToken.shopId)
        // A deskId of zero or below counts as having no desk, so the settlement decision is asked
        // for the no-desk case.
        val deskId = record?.deskId?.takeIf { it > 0L }
        val settings = ShopOrderFlowSettingsStore.read(database, expectedShopToken)
        // delayMinutes is null when the decision gives no auto-clear delay, and that case returns
        // below.
        val delayMinutes = resolveAutoTableClearSettlementDecision(deskId != null, settings).delayMinutes
        // No desk, auto-clear off, or a record that is not waiting to be cleaned schedules nothing.
        if (record == null || deskId == null || delayMinutes == null ||
            !DeskLifecycleStatus.TO_BE_CLEANED.storageValue.equals(record.deskFlowStatus, ignoreCase = true)
        ) {
            return
        }
        val closeTime = record.closeTime
        // A missing or unparseable close time falls back to the current time, so the delay then
        // counts from the moment of scheduling.
        val closeTimeMillis = CoreTimeManager.parseStorageDateTimeMillis(closeTime)
            ?: CoreTimeManager.currentTimeMillis()
        val task = AutoTableClearTask(
            shopId = expectedShopToken.shopId,
            deskId = deskId,
            deskRecordId = deskRecordId,
            executeAtMillis = autoTableClearExecuteAtMillis(closeTimeMillis, delayMinutes, closeTime),
        )
        // The task is persisted before its job starts, so a restart can resume it.
        if (!AutoTableClearTaskStore.upsert(context, task)) {
            // A failed write starts no job, so the record is left without a task until it is
            // scheduled again.
            CoreLogger.e(TAG, "自动清台任务登记落盘失败 task=$task token=$expectedShopToken")
            return
        }
        startTask(context, database, task, expectedShopToken)
    }

    /**
     * 为当前 shop 所有待清台桌台的桌单重新登记任务；单桌失败只记录日志。
     */
    private suspend fun rescheduleActiveDeskRecords(
        context: Context,
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
    ) {
        if (OrderSyncBridge.isHostProvider?.invoke() != true) return
        // A single repository serves every desk in this pass and reads from the given database.
        val repository = LocalTableOrderRepository(databaseProvider = { database })
        database.deskInfoDao()
            .getAll(expectedShopToken.shopId)
            .filter { it.useStatus == DeskStatusEnum.TO_BE_CLEANED.remoteValue }
            .forEach { desk ->
                runCatching {
                    // A desk with no record ready for cleaning returns null and is skipped.
                    repository.loadDeskRecordForCleaning(desk.id, expectedShopToken)?.id?.let { recordId ->
                        scheduleRecord(
                            context = context.applicationContext,
                            database = database,
                            deskRecordId = recordId,
                            expectedShopToken = expectedShopToken,
                        )
                    }
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                    // CancellationException is rethrown above so runCatching does not swallow
                    // cancellation; any other error is logged, and the loop goes on to the next
                    // desk.
                    CoreLogger.e(TAG, "清台恢复失败 desk=$desk token=$expectedShopToken", error)
                }
            }
    }

    fun resumePendingTasks(context: Context) {
        // With no captured token nothing runs; otherwise tasks are reconciled in the background
        // without a reset.
        val token = ShopDataScope.captureTokenOrNull() ?: return
        reconcileCurrentSettingsAsync(context, token, false)
    }

    /**
     * 只提交当前 shop 的任务执行，不等待后台清台本身完成。
     */
    suspend fun reconcileCurrentSettings(
        context: Context,
        token: ShopDataScopeToken = ShopDataScope.captureToken(),
        resetPendingTasks: Boolean = false,
    ) = withContext(Dispatchers.IO) {
        DeviceShopContextStore.assertSameShop(context, token)
        val database = CoreDatabaseManager.getDatabase()
        val settings = ShopOrderFlowSettingsStore.read(database, token)
        // With auto-clear turned off, stored tasks are not restarted; they are cleared only when a
        // reset is asked for.
        if (!settings.autoTableClearEnabled) {
            if (resetPendingTasks) {
                cancelAllForShop(context = context, shopId = token.shopId)
            }
            return@withContext
        }
        // A reset cancels running jobs and clears stored tasks first, so the tasks for this shop
        // are then rebuilt from desk records at freshly computed times.
        if (resetPendingTasks) {
            cancelAllForShop(context = context, shopId = token.shopId)
        }
        // A stored task that already has a matching active job keeps that job, because startTask
        // reuses it.
        AutoTableClearTaskStore.read(context, token.shopId)
            .forEach { task ->
                startTask(
                    context = context,
                    database = database,
                    task = task,
                    expectedShopToken = token,
                )
            }
        // Also catches desks awaiting cleaning that have no stored task, for example after a
        // failed write.
        rescheduleActiveDeskRecords(
            context = context,
            database = database,
            expectedShopToken = token,
        )
    }

    fun reconcileCurrentSettingsAsync(
        context: Context,
        token: ShopDataScopeToken,
        resetPendingTasks: Boolean,
    ) {
        scope.launch {
            reconcileCurrentSettings(context, token, resetPendingTasks)
        }
    }

    fun cancelAllForShop(
        context: Context,
        shopId: Long,
    ): Boolean {
        // Jobs are cancelled before the store is cleared; the result reflects only whether the
        // stored tasks were removed.
        cancelJobsForShop(shopId)
        return clearPersistedTasksForShop(context.applicationContext, shopId)
    }

    internal fun cancelJobsForShop(shopId: Long) {
        jobs.keys
            .filter { it.startsWith("$shopId:") }
            .forEach { key -> jobs.remove(key)?.job?.cancel() }
    }

    internal fun clearPersistedTasksForShop(
        context: Context,
        shopId: Long,
    ): Boolean {
        val removed = AutoTableClearTaskStore.clear(context, shopId)
        if (!removed) {
            CoreLogger.e(
                TAG,
                "自动清台任务删除落盘失败 shopId=$shopId",
            )
        }
        return removed
    }

    suspend fun cancelForDesk(
        context: Context,
        shopId: Long,
        deskId: Long,
    ): Boolean = withContext(Dispatchers.IO) {
        DeviceShopContextStore.withCurrentShopId(context) { currentShopId ->
            CoreLogger.require(
                tag = TAG,
                condition = currentShopId == shopId,
                lazyMessage = { "cancelForDesk shopId mismatch expected=$shopId current=$currentShopId" },
            )
            // The trailing colon keeps desk 5 from matching desk 50 within the same shop.
            val prefix = "$shopId:$deskId:"
            val removedKeys = jobs.keys.filter { it.startsWith(prefix) }
            removedKeys.forEach { key -> jobs.remove(key)?.job?.cancel() }
        }
        // Stored tasks for the desk are removed after the current-shop block, and the store's
        // result is what this method returns.
        AutoTableClearTaskStore.removeDesk(context, deskId, shopId)
    }

    internal fun startTask(
        context: Context,
        database: CoreRoomDatabase,
        task: AutoTableClearTask,
        expectedShopToken: ShopDataScopeToken,
    ) {
        AutoTableClearTaskStore.withCurrentTask(context, task) {
            val origin = OrderSyncBridge.captureMutationOrigin(expectedShopToken)
            val key = task.stableJobKey()
            val current = jobs[key]
            // 同一任务仍在运行且来源仍有效时沿用旧任务
            if (current?.job?.isActive == true &&
                current.database === database &&
                current.token == expectedShopToken &&
                current.task == task
            ) {
                try {
                    current.validateOrigin()
                    return@withCurrentTask
                } catch (error: Exception) {
                    CoreLogger.e(TAG, "旧清台任务来源已失效，接续原责任 task=$task token=$expectedShopToken", error)
                }
            }
            current?.job?.cancel()
            // Started lazily so the jobs entry below exists before the body runs; otherwise a fast
            // finish could run the finally block before registration and leave an entry for a
            // finished job.
            val job = scope.launch(start = CoroutineStart.LAZY) {
                try {
                    // For example, executeAtMillis 300000 ms ahead waits 5 minutes, while a time
                    // already past gives 0 and the task runs at once.
                    val delayMillis = (task.executeAtMillis - CoreTimeManager.currentTimeMillis()).coerceAtLeast(0L)
                    if (delayMillis > 0L) {
                        delay(delayMillis)
                    }
                    executeTask(
                        context = context,
                        database = database,
                        task = task,
                        expectedShopToken = expectedShopToken,
                        validateOrigin = origin,
                    )
                } catch (cancel: CancellationException) {
                    throw cancel
                } catch (warning: SecurityException) {
                    // SecurityException is logged as a warning and never retried.
                    CoreLogger.w(TAG, "自动清台任务来源或租户已失效 task=$task token=$expectedShopToken", warning)
                } catch (error: Exception) {
                    // Example: a task at attempts 0 fails and becomes attempts 1, due 60 s later.
                    // Once attempts reaches MAX_ATTEMPTS it is only logged.
                    if (task.attempts < MAX_ATTEMPTS) {
                        val replacement = task.copy(
                            attempts = task.attempts + 1,
                            executeAtMillis = CoreTimeManager.currentTimeMillis() + RETRY_DELAY_MILLIS,
                        )
                        // The retry goes ahead only if the store still holds this exact task; a
                        // task cancelled or rescheduled in the meantime is not revived.
                        val replaced = AutoTableClearTaskStore.replaceIfCurrent(context, task, replacement) == true
                        if (!replaced) {
                            CoreLogger.e(TAG, "自动清台失败后调度记录替换失败 task=$task retry=$replacement")
                            return@launch
                        }
                        CoreLogger.e(TAG, "自动清台任务失败，准备第${replacement.attempts}次重试：$replacement", error)
                        startTask(context, database, replacement, expectedShopToken)
                    } else {
                        CoreLogger.e(TAG, "自动清台任务达到最大重试次数：$task", error)
                    }
                } finally {
                    // 只移除本协程登记的任务，避免误删重试后登记的新任务
                    val self = coroutineContext[Job]
                    // The two-argument remove deletes the entry only if it still maps to this same
                    // object.
                    jobs[key]?.takeIf { it.job === self }?.let { jobs.remove(key, it) }
                }
            }
            jobs[key] = AutoTableClearRunningTask(
                database = database,
                token = expectedShopToken,
                validateOrigin = origin,
                task = task,
                job = job,
            )
            job.start()
        }
    }

    internal suspend fun executeTask(
        context: Context,
        database: CoreRoomDatabase,
        task: AutoTableClearTask,
        expectedShopToken: ShopDataScopeToken,
        validateOrigin: () -> Unit,
    ) {
        currentCoroutineContext().ensureActive()
        // Checked before any database read, so a stale origin stops the task before it touches
        // anything.
        validateOrigin()
        ShopDataScope.requirePublishedBinding(expectedShopToken)
        // 仅主机端执行，且任务仍在落盘列表中
        if (OrderSyncBridge.isHostProvider?.invoke() != true ||
            !AutoTableClearTaskStore.read(context, task.shopId).contains(task)
        ) {
            return
        }
        val record = database.deskRecordDao().getById(task.deskRecordId, expectedShopToken.shopId)
        val deskId = record?.deskId
        // The record that is active for cleaning on the desk is loaded so it can be compared with
        // the task's record.
        val activeRecord = if (deskId != null) {
            LocalTableOrderRepository(databaseProvider = { database })
                .loadDeskRecordForCleaning(deskId, expectedShopToken)
        } else {
            null
        }
        val target = resolveAutoTableClearExecutionTarget(
            task.deskRecordId,
            record?.id,
            deskId,
            activeRecord?.id,
        )
        val settings = ShopOrderFlowSettingsStore.read(database, expectedShopToken)
        if (!settings.autoTableClearEnabled ||
            target == null ||
            target.hasConflictingActiveRecord ||
            !target.activeRecordMatches ||
            !LocalTableOrderRepository(databaseProvider = { database })
                .canCompleteDeskCleaning(target.deskId, task.deskRecordId, expectedShopToken)
        ) {
            // Whenever the clear no longer applies, the stored task is deleted. If that deletion
            // fails, check throws, and startTask's generic catch turns this into a retry.
            check(AutoTableClearTaskStore.remove(context, task)) { "过期清台任务删除失败 task=$task" }
            return
        }
        val closeTime = record?.closeTime
        val closeTimeMillis = CoreTimeManager.parseStorageDateTimeMillis(closeTime)
        // True is passed because a desk target has already been resolved at this point.
        val delayMinutes = resolveAutoTableClearSettlementDecision(true, settings).delayMinutes
        // 执行时间与当前设置不一致时按桌单重新调度
        if (closeTimeMillis != null &&
            delayMinutes != null &&
            task.attempts == AutoTableClearTask(
                shopId = task.shopId,
                deskId = task.deskId,
                deskRecordId = task.deskRecordId,
                executeAtMillis = task.executeAtMillis,
            ).attempts &&
            task.executeAtMillis != autoTableClearExecuteAtMillis(closeTimeMillis, delayMinutes, closeTime)
        ) {
            // For example, if the delay setting changed from 10 to 20 minutes, the record is
            // scheduled again with the new time instead of being cleaned now.
            scheduleRecord(context, database, task.deskRecordId, expectedShopToken)
            return
        }
        DeskCleaningCommands.clean(
            database,
            target.deskId,
            task.deskRecordId,
            true,
            expectedShopToken,
            validateOrigin,
        )
        // The shop binding is checked again after cleaning and before the stored task is removed.
        ShopDataScope.requirePublishedBinding(expectedShopToken)
        // A failed removal throws here, after cleaning has already happened, and goes to
        // startTask's retry path.
        check(AutoTableClearTaskStore.remove(context, task)) { "已清台任务删除失败 task=$task" }
        CoreLogger.i(TAG, "自动清台完成 task=$task currentDeskId=${target.deskId} token=$expectedShopToken")
    }
}
