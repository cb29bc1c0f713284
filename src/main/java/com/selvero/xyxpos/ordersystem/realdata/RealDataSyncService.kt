/*
 * Runs master-data refresh as queued background work. `start` captures a `MasterDataRefreshOrigin`
 * and hands it to `enqueueCaptured`. `enqueueCaptured` turns the origin into a
 * `QueuedMasterDataRefresh`. For host sources it may also launch a business-time prefetch and an
 * order sweep. It then packs the source, trigger and task names into an Intent for the job queue.
 * `startDelayed` captures the source right away, but enqueues it only after the first startup
 * frame and a delay. `onHandleWork` restores the source from the Intent and passes the run to
 * `MasterDataRefreshExecution`. If it cannot, it reports an unsuccessful finish.
 */
package com.selvero.xyxpos.ordersystem.realdata

import android.content.Context
import android.content.Intent
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.background.CoreJobIntentService
import com.selvero.xyxpos.core.background.CoreJobIntentWorkEnqueuer
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.businesstime.ShopBusinessTimeRepository
import com.selvero.xyxpos.core.data.order.BackendOpenOrderRecoveryCoordinator
import com.selvero.xyxpos.core.data.order.OrderTerminalStateSweep
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.sync.IndependentRecoveryTasks
import com.selvero.xyxpos.core.data.sync.logSyncFailure
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.masterdata.MasterDataDistributionScopes
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import java.util.ArrayList
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay

class RealDataSyncService : CoreJobIntentService() {

    companion object {
        private const val TAG = "RealDataSyncService"
        /**
         * Every enqueue in this class passes this same id to `CoreJobIntentWorkEnqueuer`, so all
         * requests share one job.
         */
        private const val JOB_ID = 5_395_268

        /**
         * Trigger values travel in the `extra_trigger` extra and decide which side work
         * `enqueueCaptured` starts.
         */
        const val TRIGGER_APP_START = "app_start"
        const val TRIGGER_MANUAL = "manual_refresh"
        const val TRIGGER_LOGIN_EMPLOYEE_REFRESH = "login_employee_refresh"
        const val TRIGGER_ROLE_AWARE_RECOVERY = "role_aware_recovery"
        const val TRIGGER_ROLE_PROMOTION = "role_promotion"
        /**
         * Each recovery set has its own `SupervisorJob` scope on the IO dispatcher, so one failed
         * child leaves its siblings running. Failures that escape go to the shared failure
         * handler.
         */
        private val delayedStartRecovery = IndependentRecoveryTasks(
            CoroutineScope(SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler(TAG)),
        )
        /**
         * This is a separate instance from `delayedStartRecovery`, so business-time prefetches are
         * tracked apart from delayed starts.
         */
        private val businessTimeRecovery = IndependentRecoveryTasks(
            CoroutineScope(SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler(TAG)),
        )
        /**
         * This set contains the startup triggers plus the two network triggers. It gates both the
         * business-time prefetch and the order sweep.
         */
        private val orderRecoveryTriggers = MasterDataRefreshExecution.startupTriggers +
            setOf("initial_network_connected", "network_reconnected")
        const val TRIGGER_ACTIVATION = "activation"
        const val TRIGGER_DEVICE_ASSIGNMENT = "device_assignment"

        fun start(
            context: Context,
            tasks: List<RealDataSyncTask> = emptyList(),
            trigger: String = TRIGGER_APP_START,
        ): Boolean {
            // Cancellation is rethrown before the generic `Exception` catch, so it is not logged
            // as a capture failure.
            val origin = try {
                MasterDataRefreshOrigin.capture()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                CoreLogger.e(TAG, "主数据入队原来源不可用 trigger=$trigger tasks=$tasks", error)
                // A false result tells the caller that nothing was enqueued.
                return false
            }
            return enqueueCaptured(context, tasks, trigger, origin)
        }

        internal fun enqueueCaptured(
            context: Context,
            tasks: List<RealDataSyncTask>,
            trigger: String,
            origin: MasterDataRefreshOrigin,
            requestId: String = UUID.randomUUID().toString(),
        ): Boolean {
            // The origin is checked again before the Intent is built and after the enqueue. A
            // stale origin therefore stops the flow at each stage.
            origin.validate()
            // This copy of the caller's list is what the prefetch lambda and the Intent extras
            // see.
            val requestedTasks = tasks.toList()
            val appContext = context.applicationContext
            origin.validate()
            val source = QueuedMasterDataRefresh.capture(origin, requestId)
            // Prefetch the shop business time and push it to peers when it changed.
            if (source.isHost && (trigger in orderRecoveryTriggers ||
                    requestedTasks.isEmpty() ||
                    RealDataSyncTask.SHOP_SETTING in requestedTasks ||
                    RealDataSyncTask.SHOP_CONFIGURATION in requestedTasks)) {
                // Example: a host with trigger `manual_refresh` and tasks `[SHOP_SETTING]` runs
                // the prefetch. The same request on a non-host does not. A host with trigger
                // `manual_refresh` and tasks `[MENU]` runs it only if the task list is empty.
                businessTimeRecovery.launch(
                    name = "business_time",
                    identity = source.identity,
                    validate = { source.restore().validate() },
                    failed = { _, error ->
                        CoreLogger.e(TAG, "营业时间预取失败 source=$source", error)
                    },
                    action = {
                        val before = ShopBusinessTimeRepository.loadCached(source.token)
                        val fresh = ShopBusinessTimeRepository.refreshOrLoadCached(source.token)
                        source.restore().validate()
                        if (fresh != null && fresh != before && source.isHost) {
                            // The push happens only when the refreshed value is non-null and
                            // differs from the cached one. The source is re-validated after the
                            // network refresh. The scope is `SHOP_CONFIGURATION` when it was
                            // requested, otherwise `SHOP_SETTING`.
                            OrderSyncTaskService.enqueueLiveMasterDataSyncToPeers(
                                scopes = MasterDataDistributionScopes.forTasks(
                                    listOf(
                                        if (RealDataSyncTask.SHOP_CONFIGURATION in requestedTasks) {
                                            RealDataSyncTask.SHOP_CONFIGURATION
                                        } else {
                                            RealDataSyncTask.SHOP_SETTING
                                        },
                                    ),
                                ),
                                opId = "business_time_${UUID.randomUUID()}",
                                token = source.token,
                            )
                        }
                    },
                )
            }
            // The requested tasks play no part here. For example, `network_reconnected` on a host
            // sweeps terminal orders and requests serving recovery even when the task list is
            // `[SHOP_SETTING]`.
            if (source.isHost && trigger in orderRecoveryTriggers) {
                OrderTerminalStateSweep.start(source.token)
                BackendOpenOrderRecoveryCoordinator.requestServingRecovery(
                    reason = "serving_master:$trigger",
                    expectedScope = source.token,
                )
            }
            origin.validate()
            val intent = Intent(appContext, RealDataSyncService::class.java)
            // `readFrom` in `onHandleWork` must be able to read back what `writeTo` stores here.
            source.writeTo(intent)
            intent.putExtra("extra_trigger", trigger)
            // An empty request is still written as an empty list. `parseRequestedTasks` treats a
            // missing extra as an error, not as an empty request.
            intent.putStringArrayListExtra(
                "extra_task_names",
                ArrayList(requestedTasks.map(RealDataSyncTask::name)),
            )
            // Any enqueue failure other than cancellation is logged and returns false instead of
            // propagating.
            try {
                CoreJobIntentWorkEnqueuer.enqueue(
                    context = appContext,
                    service = RealDataSyncService::class.java,
                    jobId = JOB_ID,
                    work = intent,
                )
                origin.validate()
                return true
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                CoreLogger.e(TAG, "start real data sync service failed trigger=$trigger tasks=$tasks source=$source", error)
                return false
            }
        }

        /**
         * The source is captured when this is called, not when the delay ends. The later enqueue
         * therefore belongs to the caller's origin. A capture failure is only logged, since this
         * method returns nothing.
         */
        fun startDelayed(
            context: Context,
            delayMillis: Long,
            tasks: List<RealDataSyncTask> = emptyList(),
            trigger: String = TRIGGER_APP_START,
        ) {
            val source = try {
                val origin = MasterDataRefreshOrigin.capture()
                QueuedMasterDataRefresh.capture(
                    origin = origin,
                    requestId = UUID.randomUUID().toString(),
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                CoreLogger.e(TAG, "主数据首帧后原来源不可用 trigger=$trigger tasks=$tasks", error)
                return
            }
            val requestedTasks = tasks.toList()
            val appContext = context.applicationContext
            // The action waits for the startup destination frame and then the delay, clamped at
            // zero (-500 becomes 0). It calls `enqueueCaptured` with the request id made here.
            // `check` turns a false result into an `IllegalStateException` in the action.
            delayedStartRecovery.launch(
                name = "delayed_start",
                identity = source.identity,
                validate = { source.restore().validate() },
                failed = { _, error ->
                    CoreLogger.e(TAG, "主数据首帧后恢复失败 source=$source", error)
                },
                action = {
                CoreFirstFrameGate.awaitStartupDestinationFrame()
                delay(delayMillis.coerceAtLeast(0L))
                val origin = source.restore()
                check(
                    enqueueCaptured(
                        context = appContext,
                        tasks = requestedTasks,
                        trigger = trigger,
                        origin = origin,
                        requestId = source.requestId,
                    ),
                ) {
                    "主数据首帧后任务未被系统接收 source=$source"
                }
            })
        }
    }

    override fun onHandleWork(intent: Intent) {
        val source = try {
            QueuedMasterDataRefresh.readFrom(intent)
        } catch (error: Exception) {
            logSyncFailure(TAG, "主数据交付缺少有效原来源", CoreJobIntentWorkEnqueuer.describe(intent), error)
            val requestId = intent.getStringExtra("extra_request_id").orEmpty()
            if (requestId.isNotBlank()) {
                sendBroadcast(
                    Intent("com.selvero.xyxpos.action.REAL_DATA_SYNC").apply {
                        // Setting the package limits the broadcast to this app.
                        setPackage(packageName)
                        putExtra("extra_request_id", requestId)
                        putExtra("extra_trigger", intent.getStringExtra("extra_trigger"))
                        putExtra("extra_stage", "finished")
                        putExtra("extra_success", false)
                        putExtra("extra_message", getString(R.string.activation_sync_failed_message))
                    },
                )
            }
            return
        }
        // A missing trigger becomes an empty string.
        val trigger = intent.getStringExtra("extra_trigger").orEmpty()
        try {
            // Errors from `parseRequestedTasks` are thrown inside this `try`, so an unknown or
            // missing task list also ends in `finishRun` with `success = false`.
            MasterDataRefreshExecution.submit(
                context = applicationContext,
                source = source,
                requested = parseRequestedTasks(intent),
                trigger = trigger,
                rawWork = CoreJobIntentWorkEnqueuer.describe(intent),
            )
        } catch (error: Exception) {
            logSyncFailure(TAG, "主数据系统交付失败 source=$source", CoreJobIntentWorkEnqueuer.describe(intent), error)
            MasterDataRefreshExecution.finishRun(
                context = applicationContext,
                source = source,
                trigger = trigger,
                success = false,
                message = getString(R.string.activation_sync_failed_message),
            )
        }
    }

    /**
     * Each stored name must map back through `fromName`. One unknown name or a missing extra
     * throws, and the remaining names are not kept. The mapped list then passes through
     * `normalizeTasks`.
     */
    private fun parseRequestedTasks(intent: Intent): List<RealDataSyncTask> =
        RealDataSyncTask.normalizeTasks(
            intent.getStringArrayListExtra("extra_task_names")
                ?.map { name ->
                    RealDataSyncTask.fromName(name)
                        ?: throw IllegalArgumentException("主数据排队包含未知任务 name=$name")
                }
                ?: throw IllegalArgumentException("主数据排队缺少原任务范围"),
        )
}
