/*
 * Runs a user-triggered store configuration refresh and reports each item's status through
 * onProgress, where a null task stands for role permissions. On the host or an ad display, run
 * enqueues RealDataSyncService work and follows its broadcasts in awaitHostRefresh. On other
 * devices it asks OrderSyncTaskService and maps each per-task callback to a status. Roles
 * refreshed locally go through runItem in a parallel child coroutine. Every wait is bounded by
 * RESULT_WAIT_MILLIS, and origin validation is repeated between steps.
 */
package com.selvero.xyxpos.ordersystem.realdata

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.core.content.ContextCompat

import com.selvero.xyxpos.core.data.permission.PosRolePermissionRepository
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncProgress
import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncStatus
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

import java.util.Collections
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

object ManualStoreConfigurationSync {
    /**
     * 240,000 ms is four minutes; it separately bounds the local role refresh, the wait for host
     * broadcasts and the client request.
     */
    private const val RESULT_WAIT_MILLIS = 240_000L

    suspend fun run(
        context: Context,
        requestedItems: Set<RealDataSyncTask?>?,
        onProgress: suspend (StoreConfigurationSyncProgress) -> Unit
    ) {
        // Captured from the caller's coroutine context before switching to the IO dispatcher.
        val origin = MasterDataRefreshOrigin.capture(coroutineContext)
        withContext(Dispatchers.IO) {
            val isAdDisplay = origin.role.localProfile.deviceType == SyncDeviceType.AD_DISPLAY
            val refreshLocally = origin.isHost || isAdDisplay
            // A null set selects everything, and a null element selects roles; for example {null,
            // X} sets includeRoles and keeps only X in taskItems, if X is applicable.
            val includeRoles = !isAdDisplay &&
                (requestedItems == null || null in requestedItems)
            val applicableTasks = if (isAdDisplay) {
                listOf(RealDataSyncTask.AD_SETTING)
            } else {
                RealDataSyncTask.manualStoreTasks
            }
            val taskItems = applicableTasks.filter {
                requestedItems == null || it in requestedItems
            }
            // Ad displays handle only AD_SETTING, so every other requested manual store task and
            // the roles item are answered NOT_APPLICABLE at once and get no further status.
            if (isAdDisplay) {
                RealDataSyncTask.manualStoreTasks
                    .filterNot { it in applicableTasks }
                    .filter { requestedItems == null || it in requestedItems }
                    .forEach {
                        onProgress(
                            StoreConfigurationSyncProgress(
                                it,
                                StoreConfigurationSyncStatus.NOT_APPLICABLE
                            )
                        )
                    }
                if (requestedItems == null || null in requestedItems) {
                    onProgress(
                        StoreConfigurationSyncProgress(
                            null,
                            StoreConfigurationSyncStatus.NOT_APPLICABLE
                        )
                    )
                }
            }
            // coroutineScope waits for the launched roles child, so the early
            // return@coroutineScope exits below still let the local roles refresh finish before
            // run returns.
            coroutineScope {
                if (refreshLocally && includeRoles) {
                    launch {
                        runItem(null, origin, onProgress) {
                            PosRolePermissionRepository.refreshForStoreConfiguration(
                                origin.request.token,
                                origin::validate
                            )
                        }
                    }
                }
                // Holds items that have no final status yet, so the catch block can mark exactly
                // those FAILED.
                val unresolvedItems = Collections.synchronizedSet(mutableSetOf<RealDataSyncTask?>())
                try {
                    // On the local path the roles item is handled by the child above, so only
                    // taskItems are tracked here.
                    if (refreshLocally) {
                        if (taskItems.isEmpty()) return@coroutineScope
                        unresolvedItems.addAll(taskItems)
                        awaitHostRefresh(
                            context = context,
                            tasks = taskItems,
                            validateOrigin = origin::validate,
                            onProgress = onProgress
                        ) { requestId ->
                            check(
                                RealDataSyncService.enqueueCaptured(
                                    context,
                                    taskItems,
                                    "manual_refresh",
                                    origin,
                                    requestId
                                )
                            ) {
                                "手动同步任务未被系统接收 requestId=$requestId token=${origin.request.token}"
                            }
                            // Once the enqueue is accepted, awaitHostRefresh reports every task
                            // itself, and clearing the set keeps the catch from marking them
                            // FAILED as well. If enqueueCaptured returns false, check throws
                            // IllegalStateException before this line, and all taskItems become
                            // FAILED.
                            unresolvedItems.clear()
                        }
                        return@coroutineScope
                    }
                    // Client path: the host does the work, and roles travel in the same request as
                    // a flag.
                    if (taskItems.isEmpty() && !includeRoles) return@coroutineScope
                    unresolvedItems.addAll(taskItems)
                    if (includeRoles) unresolvedItems.add(null)
                    val validatedRequest = origin.request.withExecutionValidation(origin::validate)
                    // Every item is shown RUNNING before the request, because the callback reports
                    // only final states.
                    taskItems.forEach { task ->
                        onProgress(
                            StoreConfigurationSyncProgress(task, StoreConfigurationSyncStatus.RUNNING)
                        )
                    }
                    if (includeRoles) {
                        onProgress(
                            StoreConfigurationSyncProgress(
                                null,
                                StoreConfigurationSyncStatus.RUNNING
                            )
                        )
                    }
                    OrderSyncTaskService.requestManualStoreTasks(
                        taskItems,
                        includeRoles,
                        validatedRequest,
                        RESULT_WAIT_MILLIS
                    ) { task, success ->
                        val status = when (success) {
                            true -> StoreConfigurationSyncStatus.SUCCEEDED
                            false -> StoreConfigurationSyncStatus.FAILED
                            null -> StoreConfigurationSyncStatus.TIMED_OUT
                        }
                        // Removed before reporting, so an error thrown later cannot give this item
                        // a second, FAILED status.
                        unresolvedItems.remove(task)
                        onProgress(StoreConfigurationSyncProgress(task, status))
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Errors are logged here, not rethrown. Items this path had not resolved are
                    // reported as FAILED.
                    CoreLogger.e(
                        "ManualStoreConfigurationSync",
                        "手动同步资料请求失败 token=${origin.request.token}",
                        error
                    )
                    // Iterates a copy of the set, so the reports do not walk the shared set
                    // itself.
                    unresolvedItems.toList().forEach {
                        onProgress(
                            StoreConfigurationSyncProgress(it, StoreConfigurationSyncStatus.FAILED)
                        )
                    }
                }
            }
        }
    }

    /**
     * Reports RUNNING, then runs refresh under the shared timeout and maps true, false and timeout
     * to SUCCEEDED, FAILED and TIMED_OUT. A non-cancellation exception from validate or refresh is
     * logged and becomes FAILED, while cancellation propagates. The validate after the try sits
     * outside it, so if that call throws, no final status is sent.
     */
    private suspend fun runItem(
        task: RealDataSyncTask?,
        origin: MasterDataRefreshOrigin,
        onProgress: suspend (StoreConfigurationSyncProgress) -> Unit,
        refresh: suspend () -> Boolean
    ) {
        onProgress(
            StoreConfigurationSyncProgress(task, StoreConfigurationSyncStatus.RUNNING)
        )
        val status = try {
            origin.validate()
            withTimeoutOrNull(RESULT_WAIT_MILLIS) {
                if (refresh()) {
                    StoreConfigurationSyncStatus.SUCCEEDED
                } else {
                    StoreConfigurationSyncStatus.FAILED
                }
            } ?: StoreConfigurationSyncStatus.TIMED_OUT
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            CoreLogger.e(
                "ManualStoreConfigurationSync",
                "手动同步单项失败 task=$task token=${origin.request.token}",
                error
            )
            StoreConfigurationSyncStatus.FAILED
        }
        origin.validate()
        onProgress(StoreConfigurationSyncProgress(task, status))
    }

    /**
     * Creates a fresh request id and listens for REAL_DATA_SYNC broadcasts carrying that id and
     * the manual_refresh trigger. Only then does it call enqueue, so a broadcast sent right after
     * the enqueue is not missed.
     */
    internal suspend fun awaitHostRefresh(
        context: Context,
        tasks: List<RealDataSyncTask>,
        validateOrigin: () -> Unit,
        onProgress: suspend (StoreConfigurationSyncProgress) -> Unit,
        enqueue: (String) -> Unit
    ) {
        val requestId = UUID.randomUUID().toString()
        // Unlimited capacity means trySend from onReceive never has to wait or drop an event while
        // the channel is open.
        val events = Channel<Intent>(Channel.UNLIMITED)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                if (
                    intent != null &&
                    intent.getStringExtra("extra_request_id") == requestId &&
                    intent.getStringExtra("extra_trigger") == "manual_refresh"
                ) {
                    events.trySend(intent)
                }
            }
        }
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter("com.selvero.xyxpos.action.REAL_DATA_SYNC"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Keyed by enum name to match extra_task_name; events naming a task not in the map are
        // ignored.
        val runningTasks = tasks.associateBy { it.name }.toMutableMap()
        try {
            enqueue(requestId)
            // Tasks still left in the map after this wait get the resolved status.
            val resolvedStatus = withTimeoutOrNull(RESULT_WAIT_MILLIS) {
                while (runningTasks.isNotEmpty()) {
                    val intent = events.receive()
                    // Checked on every event, so an invalid origin is caught before its progress
                    // is reported.
                    validateOrigin()
                    when (intent.getStringExtra("extra_stage")) {
                        "task_started" -> {
                            runningTasks[intent.getStringExtra("extra_task_name")]
                                ?.let {
                                onProgress(
                                    StoreConfigurationSyncProgress(
                                        it,
                                        StoreConfigurationSyncStatus.RUNNING
                                    )
                                )
                            }
                        }
                        "task_result" -> {
                            // remove makes a repeated result harmless, because the second lookup
                            // finds nothing. A missing extra_success counts as failure.
                            runningTasks.remove(
                                intent.getStringExtra("extra_task_name")
                            )?.let {
                                onProgress(
                                    StoreConfigurationSyncProgress(
                                        it,
                                        if (intent.getBooleanExtra(
                                                "extra_success",
                                                false
                                            )
                                        ) StoreConfigurationSyncStatus.SUCCEEDED
                                        else StoreConfigurationSyncStatus.FAILED
                                    )
                                )
                            }
                        }
                        "finished" -> return@withTimeoutOrNull StoreConfigurationSyncStatus.FAILED
                    }
                }
                // The stage "finished" ends the wait early with FAILED for tasks still listed. For
                // example, with tasks A and B, if A succeeds and then finished arrives, A is
                // SUCCEEDED and B is FAILED. This line is reached only once the map is empty, so
                // its FAILED applies to nothing.
                StoreConfigurationSyncStatus.FAILED
            } ?: StoreConfigurationSyncStatus.TIMED_OUT
            validateOrigin()
            // Whatever remains gets FAILED after finished, or TIMED_OUT if the wait expired.
            runningTasks.values.forEach {
                onProgress(StoreConfigurationSyncProgress(it, resolvedStatus))
            }
        } finally {
            // Runs on success, exception or cancellation, so the receiver never outlives this call
            // and late broadcasts are not queued.
            context.unregisterReceiver(receiver)
            events.close()
        }
    }
}
