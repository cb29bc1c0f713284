/*
 * Runs queued master-data refreshes on a background scope and reports each stage as a broadcast
 * limited to this app's package. submit registers one observed execution per refresh. Three paths
 * can report a result: execute's own result, a failed registration, and the exit callback. They
 * share one AtomicBoolean, so complete sends at most one finished broadcast per submit. execute
 * chooses by role and device type. Host devices and ad displays sync tasks through
 * RealDataSyncRepository and publish each committed result. Any other device asks the master to
 * distribute the data and finishes at once. Startup triggers skip tasks already recorded in the
 * shared startupProgress.
 */
package com.selvero.xyxpos.ordersystem.realdata

import android.content.Context
import android.content.Intent
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.order.BackendOpenOrderRecoveryCoordinator
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.realdata.RealDataSyncRepository
import com.selvero.xyxpos.core.data.realdata.RealDataSyncSummary
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTaskResult
import com.selvero.xyxpos.core.data.sync.IndependentRecoveryTasks
import com.selvero.xyxpos.core.data.sync.logSyncFailure
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.masterdata.MasterDataDistributionScopes
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** 执行排队的主数据刷新，并广播各阶段进度。 */
internal object MasterDataRefreshExecution {
    private const val TAG = "RealDataSyncService"

    /**
     * SupervisorJob keeps one failed child from cancelling the scope or other refreshes. The IO
     * dispatcher suits execute, which blocks on blockingGet until every task has finished.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("MasterDataRefreshExecution")
    )
    private val executions = IndependentRecoveryTasks(scope)
    /**
     * This tracker is separate from executions. A dining-queue refresh launched under the same
     * source identity is tracked apart from the main run.
     */
    private val diningQueueRefresh = IndependentRecoveryTasks(scope)
    /**
     * This progress tracker is shared by every submit. It remembers which tasks have already
     * succeeded under a startup trigger for a given identity, so a repeated startup trigger runs
     * only the remaining tasks.
     */
    private val startupProgress = StartupMasterDataProgress()
    /**
     * Triggers in this set turn on startupProgress filtering in execute. For a host, they also
     * request serving-order recovery.
     */
    internal val startupTriggers = setOf(
        "app_start",
        "role_promotion",
        "activation",
        "device_assignment",
        "role_aware_recovery",
    )

    fun submit(
        context: Context,
        source: QueuedMasterDataRefresh,
        requested: List<RealDataSyncTask>,
        trigger: String,
        rawWork: String,
    ) {
        // The source is checked before anything is scheduled. The same check runs again at each
        // stage below.
        source.restore().validate()
        // 调用方可能传入可变列表；执行方必须拥有自己的快照。
        val requestedTasks = requested.toList()
        // This flag is shared by the failed callback, the completed callback and execute's result
        // callback. Whichever of them reaches complete first sets it.
        val completed = AtomicBoolean(false)
        // The message is resolved once here and reused by both failure callbacks.
        val failureMessage = context.getString(R.string.activation_sync_failed_message)
        // Earlier executions tracked under this identity are handed to cancelObsolete with the
        // same validation before the new run is launched.
        executions.cancelObsolete(source.identity) { source.restore().validate() }
        executions.launchObserved(
            name = source.requestId,
            identity = source.identity,
            validate = { source.restore().validate() },
            failed = { _, failure ->
                logSyncFailure(
                    TAG,
                    "主数据独立执行登记失败 source=$source",
                    rawWork,
                    failure,
                )
                complete(
                    completed = completed,
                    context = context,
                    refresh = source,
                    trigger = trigger,
                    success = false,
                    message = failureMessage,
                )
            },
            completed = { failure ->
                scope.launch {
                    // If execute or the failed callback already reported a result, this fallback
                    // does nothing. Otherwise an exit without a result becomes a failure
                    // broadcast.
                    if (completed.get()) return@launch
                    // A null failure (a normal exit that never called complete) or a non-Exception
                    // Throwable is wrapped in an IllegalStateException that keeps the original as
                    // its cause.
                    val terminal = failure as? Exception ?: IllegalStateException(
                        "主数据执行退出但没有发布结果 source=$source",
                        failure,
                    )
                    logSyncFailure(
                        TAG,
                        "主数据独立执行未完成 source=$source",
                        rawWork,
                        terminal,
                    )
                    complete(
                        completed = completed,
                        context = context,
                        refresh = source,
                        trigger = trigger,
                        success = false,
                        message = failureMessage,
                    )
                }
            },
        ) {
            // execute receives the running coroutine's context so restore can bind the identity to
            // this execution. Its result goes through complete, so it counts against the same
            // once-only flag.
            execute(
                context = context,
                source = source,
                requested = requestedTasks,
                trigger = trigger,
                rawWork = rawWork,
                execution = coroutineContext,
            ) { success, message ->
                complete(
                    completed = completed,
                    context = context,
                    refresh = source,
                    trigger = trigger,
                    success = success,
                    message = message,
                )
            }
        }
        source.restore().validate()
    }

    private fun complete(
        completed: AtomicBoolean,
        context: Context,
        refresh: QueuedMasterDataRefresh,
        trigger: String,
        success: Boolean,
        message: String,
    ) {
        // The first caller wins. For example, if a broadcast inside a successful complete throws,
        // the catch in execute calls complete(false) and this check returns without a second
        // finished broadcast.
        if (!completed.compareAndSet(false, true)) return
        finishRun(context, refresh, trigger, success, message)
    }

    private fun execute(
        context: Context,
        source: QueuedMasterDataRefresh,
        requested: List<RealDataSyncTask>,
        trigger: String,
        rawWork: String,
        execution: CoroutineContext,
        complete: (Boolean, String) -> Unit,
    ) {
        try {
            // The restored identity decides the host role. Its validate is called between stages
            // so a run that has become invalid stops before its next broadcast or write.
            val identity = source.restore(execution)
            // An ad display may request only AD_SETTING. An empty list passes all{} and becomes
            // [AD_SETTING], and [AD_SETTING, AD_SETTING] collapses to one task. Any other task
            // makes require throw, and the catch below reports that as a failure.
            val tasks = if (source.deviceType == SyncDeviceType.AD_DISPLAY) {
                require(requested.all { it == RealDataSyncTask.AD_SETTING }) {
                    "广告机只能刷新广告任务 requested=$requested source=$source"
                }
                listOf(RealDataSyncTask.AD_SETTING)
            } else {
                resolveTasks(requested)
            }
            CoreLogger.i(
                TAG,
                "real data sync service start trigger=$trigger source=$source requested=$requested tasks=$tasks",
            )
            CoreLogger.i(
                TAG,
                "real data sync master decision sn=${identity.role.localProfile.sn}, " +
                    "type=${identity.role.localProfile.deviceType}, isHost=${identity.isHost}, " +
                    "ready=${identity.role.ready}, reason=${identity.role.reason}, " +
                    "peers=${identity.role.peers.size}, shouldSync=${identity.isHost} source=$source",
            )
            identity.validate()

            // Only a host POS making a full refresh (an empty request) starts this extra
            // dining-queue refresh. It is not awaited, and its failure is only logged, so it does
            // not change this run's result.
            if (identity.isHost && source.deviceType == SyncDeviceType.POS && requested.isEmpty()) {
                diningQueueRefresh.launch(
                    "dining_queue_config",
                    source.identity,
                    { source.restore().validate() },
                    { _, failure ->
                        CoreLogger.e(TAG, "启动排号配置刷新失败 source=$source", failure)
                    },
                ) {
                    // The child restores the identity with its own coroutine context, and its
                    // repository validates against that copy.
                    val queueIdentity = source.restore(coroutineContext)
                    val queueRepository = RealDataSyncRepository { queueIdentity.validate() }
                    val queueResult = queueRepository.syncDiningQueueConfiguration(source.token)
                    CoreLogger.i(TAG, "启动排号配置刷新结束 source=$source result=$queueResult")
                }
            }

            // An ad display syncs from the backend here even when it is not the host. Peer pushes
            // in publishTaskResult still require isHost.
            if (identity.isHost || source.deviceType == SyncDeviceType.AD_DISPLAY) {
                if (identity.isHost && trigger in startupTriggers) {
                    BackendOpenOrderRecoveryCoordinator.requestServingRecovery(
                        reason = "serving_master:$trigger",
                        expectedScope = source.token,
                    )
                }
                identity.validate()
                val progressKey = startupProgress.observe(source.identity) { identity.validate() }
                val startupScheduled = trigger in startupTriggers
                // Under a startup trigger only the pending tasks run. For example, tasks [A, B, C]
                // where A already succeeded on app_start gives [B, C], and the started broadcast
                // lists A among the completed names.
                val startupTasks = if (startupScheduled) {
                    startupProgress.pending(progressKey, tasks) { identity.validate() }
                } else {
                    tasks
                }
                identity.validate()
                broadcast(context, source, trigger, "started") { intent ->
                    intent.putStringArrayListExtra("extra_task_names", ArrayList(tasks.map { it.name }))
                    intent.putStringArrayListExtra(
                        "extra_completed_task_names",
                        ArrayList(tasks.filterNot { it in startupTasks }.map { it.name }),
                    )
                }
                // When nothing is pending, no repository call is made, and the summary has no
                // results and the current time as its start.
                val summary = if (startupTasks.isEmpty()) {
                    RealDataSyncSummary(
                        results = emptyList(),
                        startedAtMillis = System.currentTimeMillis(),
                    )
                } else {
                    // blockingGet holds this IO thread until syncTasks finishes. The trailing
                    // lambda runs once for each task result.
                    RealDataSyncRepository { identity.validate() }
                        .syncTasks(
                            tasks = startupTasks,
                            expectedShopToken = source.token,
                            onStarted = { task ->
                                if (trigger == "manual_refresh") {
                                    identity.validate()
                                    broadcast(context, source, trigger, "task_started") { intent ->
                                        intent.putExtra("extra_task_name", task.name)
                                    }
                                }
                            },
                        ) { result ->
                            identity.validate()
                            // Only successful tasks are recorded, so a failed task stays pending
                            // for the next startup trigger.
                            if (startupScheduled && result.success) {
                                startupProgress.complete(progressKey, result.task) { identity.validate() }
                            }
                            // Publishing happens before the task_result broadcast, so listeners
                            // hear of a result only after the local and peer notifications were
                            // attempted.
                            publishTaskResult(result, identity)
                            identity.validate()
                            CoreLogger.i(
                                TAG,
                                "real data task result task=${result.task.logName}, " +
                                    "success=${result.success}, changed=${result.changed}, " +
                                    "rows=${result.rowCount}, message=${result.message} source=$source",
                            )
                            broadcast(context, source, trigger, "task_result") { intent ->
                                intent.putExtra("extra_task_name", result.task.name)
                                intent.putExtra("extra_task_label", result.task.logName)
                                intent.putExtra("extra_success", result.success)
                                intent.putExtra("extra_changed", result.changed)
                                intent.putExtra("extra_row_count", result.rowCount)
                                intent.putExtra("extra_message", result.message)
                            }
                        }.blockingGet()
                }
                identity.validate()
                CoreLogger.i(
                    TAG,
                    "real data sync finished success=${summary.success}, tasks=${summary.results.size} source=$source",
                )
                complete(
                    summary.success,
                    if (summary.success) "finished" else context.getString(R.string.activation_sync_failed_message),
                )
            } else {
                // This device does no local sync. Its started broadcast carries task names but no
                // completed names.
                broadcast(context, source, trigger, "started") { intent ->
                    intent.putStringArrayListExtra("extra_task_names", ArrayList(tasks.map { it.name }))
                }
                identity.validate()
                // DINING_QUEUE_CONFIG is never requested from the master. If it is the only task,
                // nothing is enqueued and the run still finishes.
                val peerDrivenTasks = tasks.filterNot { it == RealDataSyncTask.DINING_QUEUE_CONFIG }
                if (peerDrivenTasks.isNotEmpty()) {
                    OrderSyncTaskService.enqueueLiveMasterDataSyncFromMaster(
                        MasterDataDistributionScopes.forTasks(peerDrivenTasks),
                        tokenValue = source.token,
                    )
                }
                identity.validate()
                // Success here means the request was handed to the master, not that the data has
                // arrived.
                complete(true, context.getString(R.string.core_ui_secondary_device_waiting_for_master_sync))
            }
        } catch (error: Exception) {
            logSyncFailure(TAG, "主数据原任务执行失败 source=$source", rawWork, error)
            complete(false, context.getString(R.string.activation_sync_failed_message))
            // The failure is reported first and then rethrown, so the coroutine still cancels. On
            // the JVM, kotlinx.coroutines uses this same exception type.
            if (error is CancellationException) throw error
        }
    }

    /**
     * An empty request means every task with enabledByDefault set, and that set is then passed
     * through normalizeTasks.
     */
    private fun resolveTasks(requested: List<RealDataSyncTask>): List<RealDataSyncTask> =
        RealDataSyncTask.normalizeTasks(requested.ifEmpty { RealDataSyncTask.entries.filter { it.enabledByDefault } })

    private fun publishTaskResult(
        result: RealDataSyncTaskResult,
        identity: MasterDataRefreshOrigin,
    ) {
        // Dining-queue results are only broadcast, never published locally or to peers.
        if (result.task == RealDataSyncTask.DINING_QUEUE_CONFIG) return
        val tokenValue = identity.request.token
        publishCommittedRealDataTask(
            result = result,
            validate = { identity.validate() },
            publishLocal = { OrderSyncBridge.notifyMasterDataImported() },
            publishSettlement = { OrderSyncBridge.notifySettlementConfigChanged() },
            enqueuePeerUpdate = { task ->
                if (identity.isHost) {
                    // The task name plus a random UUID gives each peer push its own transaction
                    // id, even when the same task repeats.
                    val transactionId = "task_${task.name}_${UUID.randomUUID()}"
                    // Advertisement settings go through their own peer channel. Every other task
                    // is mapped to its distribution scopes.
                    if (task == RealDataSyncTask.AD_SETTING) {
                        OrderSyncTaskService.enqueueAdvertisementSyncToPeers(transactionId, tokenValue)
                    } else {
                        OrderSyncTaskService.enqueueLiveMasterDataSyncToPeers(
                            MasterDataDistributionScopes.forTasks(listOf(task)),
                            transactionId,
                            tokenValue,
                        )
                    }
                }
            },
            onFailure = { step, error ->
                CoreLogger.e(
                    TAG,
                    "单项主数据发布失败 step=$step token=$tokenValue result=$result",
                    error,
                )
            },
        )
    }

    private fun broadcast(
        context: Context,
        source: QueuedMasterDataRefresh,
        trigger: String,
        stage: String,
        fill: (Intent) -> Unit,
    ) {
        // setPackage limits delivery to this app. fill runs last, so stage-specific extras are
        // added after the source and trigger extras.
        Intent("com.selvero.xyxpos.action.REAL_DATA_SYNC").apply {
            setPackage(context.packageName)
            source.writeTo(this)
            putExtra("extra_trigger", trigger)
            putExtra("extra_stage", stage)
            fill(this)
        }.also(context::sendBroadcast)
    }

    /**
     * Logs and sends the finished broadcast without touching any completion flag. Callers outside
     * complete get no once-only guard.
     */
    internal fun finishRun(
        context: Context,
        source: QueuedMasterDataRefresh,
        trigger: String,
        success: Boolean,
        message: String,
    ) {
        CoreLogger.i(TAG, "real data sync finish source=$source success=$success message=$message")
        broadcast(context, source, trigger, "finished") { intent ->
            intent.putExtra("extra_success", success)
            intent.putExtra("extra_message", message)
        }
    }
}
