/*
 * Runs the background follow-up work after a device assignment, off the main thread and after page
 * transitions settle, and only while the shop data scope token captured by the caller is still
 * current. The single-shot import path re-checks the token around registration and upload. The
 * scheduled path adds a generation counter and job replacement, so that only the latest assignment
 * keeps writing. Each step's failure is logged rather than rethrown, but cancellation is always
 * passed through.
 */
package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import android.os.SystemClock
import com.selvero.xyxpos.core.app.CorePageTransitionGate
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.ordersystem.realdata.MasterDataRecoveryCoordinator
import com.selvero.xyxpos.ordersystem.realdata.RealDataMqttRefreshService
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 设备分配完成后的后台收尾：页面先进入主界面，耗时任务跟随当前门店作用域。
 */
internal object DeviceAssignmentPostRouteCoordinator {
    private const val TAG = "DeviceAssignmentPostRoute"

    /**
     * SupervisorJob keeps one failed task from cancelling the scope or other tasks, and the
     * handler receives exceptions that escape a launch.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("DeviceAssignmentPostRouteCoordinator")
    )
    /**
     * Guards the increment of generation together with the swap of taskJob, so two concurrent
     * schedule calls cannot both become the latest.
     */
    private val taskLock: Any = Any()
    private var taskJob: Job? = null
    /**
     * Each schedule call increments this counter, and a running task continues only while the
     * counter still equals the value it captured.
     */
    private val generation = AtomicLong(0L)

    fun finishImportedAssignment(context: Context,token: ShopDataScopeToken) {
        // Only the application context goes into the coroutine, so a passed Activity is not held
        // beyond its lifetime.
        val appContext = context.applicationContext
        scope.launch {
            CorePageTransitionGate.awaitTransitionIdle()
            runCatching {
                // The token is checked both before and after registration resolution, so upload
                // scheduling is skipped if the shop changed while resolution ran.
                ShopDataScope.requireUnchanged(token)
                DeviceRegistrationResolver.resolveAssignedDevice(appContext, true)
                ShopDataScope.requireUnchanged(token)
                DeviceLocalUploadManager.schedulePendingLocalDeviceUpload(appContext)
            }.onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                // Cancellation was rethrown on the line above, so only real failures reach this
                // log. This path is not tracked by taskJob or generation.
                CoreLogger.e(TAG, "初始化后设备登记补全失败 shopId=${token.shopId}", throwable)
            }
        }
    }

    /**
     * 设备分配完成后的后台收尾。
     */
    fun schedule(context: Context,
                 config: SyncLocalDeviceConfig,
                 expectedShopToken: ShopDataScopeToken
    ) {
        val appContext = context.applicationContext
        synchronized(taskLock) {
            // Example: the first call captures 1. A second call raises the counter to 2 and
            // cancels job 1. If job 1 is still running, its generation check sees 2 ≠ 1 and stops.
            val taskGeneration = generation.incrementAndGet()
            taskJob?.cancel()
            taskJob = scope.launch {
                CorePageTransitionGate.awaitTransitionIdle()
                // The wait above may be long, so a newer schedule call can have replaced this task
                // by the time it resumes.
                if (generation.get() != taskGeneration) return@launch
                // A changed shop scope is treated as a stale completion, which is skipped and
                // logged at info level rather than as an error.
                runCatching { ShopDataScope.requireUnchanged(expectedShopToken) }.getOrElse { throwable ->
                    if (throwable is CancellationException) throw throwable
                    CoreLogger.i(TAG, "skip stale assignment completion sn=${config.sn}")
                    return@launch
                }

                // 每步写入前确认门店作用域未变且本任务仍是最新一次分配。
                val assignmentCommitGuard = {
                    ShopDataScope.requireUnchanged(expectedShopToken)
                    if (generation.get() != taskGeneration) {
                        // A replaced task ends as cancelled rather than as a failure. If this
                        // exception propagates out, onFailure rethrows it instead of logging it.
                        throw CancellationException("设备分配任务已被替换")
                    }
                }
                runCatching {
                    // Each unit of work is passed in as a lambda together with the guard and a
                    // per-step failure callback, and the returned completed value is only logged.
                    val completed = runDeviceAssignmentRecovery(
                        validate = assignmentCommitGuard,
                        restoreRuntime = {
                            val startedAt = SystemClock.elapsedRealtime()
                            CoreLogger.perf(TAG, "activation_sync_runtime_init_start sn=${config.sn}")
                            OrderSyncTaskService.restoreCommittedLocalConfig(appContext, config, expectedShopToken)
                            CoreLogger.perf(TAG, "activation_sync_runtime_init_end result=success cost=${SystemClock.elapsedRealtime() - startedAt}ms")
                        },
                        reconcilePush = {
                            RealDataMqttRefreshService.reconcile(appContext)
                        },
                        requestMasterData = {
                            MasterDataRecoveryCoordinator.requestLatest(
                                context = appContext,
                                reason = "device_assignment_completed"
                            )
                        },
                        backfillRegistration = {
                            val startedAt = SystemClock.elapsedRealtime()
                            CoreLogger.perf(TAG, "activation_id_backfill_start sn=${config.sn}")
                            DeviceRegistrationResolver.resolveAssignedDevice(appContext, true)
                            CoreLogger.perf(TAG, "activation_id_backfill_end cost=${SystemClock.elapsedRealtime() - startedAt}ms")
                        },
                        scheduleUpload = {
                            DeviceLocalUploadManager.schedulePendingLocalDeviceUpload(appContext)
                        },
                        failed = { step, throwable ->
                            CoreLogger.e(TAG, "设备分配后独立收尾失败 step=$step sn=${config.sn} shopId=${expectedShopToken.shopId}", throwable)
                        }
                    )
                    CoreLogger.i(TAG, "设备分配首帧后收尾 completed=$completed sn=${config.sn} type=${config.deviceType}")
                }.onFailure { throwable ->
                    if (throwable is CancellationException) throw throwable
                    // This catches only failures that escape the recovery call itself. Per-step
                    // failures are reported through the failed callback.
                    CoreLogger.e(TAG, "设备分配首帧后收尾失败 sn=${config.sn}", throwable)
                }
            }
        }
    }
}
