package com.selvero.xyxpos.ordersystem.activation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.SystemClock
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.base.BaseActivity
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.ordersystem.realdata.MasterDataRefreshOrigin
import com.selvero.xyxpos.sync.model.SyncDeviceType
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class ActivationActivity : BaseActivity() {

    internal var realDataSyncReceiver: BroadcastReceiver? = null
    private var realDataSyncOrigin: MasterDataRefreshOrigin? = null
    private var realDataSyncTargetDeviceType: SyncDeviceType? = null
    private var realDataSyncEnqueueJob: Job? = null
    private var realDataSyncCompletionJob: Job? = null
    private var realDataSyncReadiness: ActivationBusinessDataReadiness? = null
    private var syncPageSession: ActivationSyncPageSession? = null

    private fun startActivationRealDataSync(
        targetType: SyncDeviceType,
        canSkip: Boolean,
        manualRefresh: Boolean = false
    ) {
        // Taken before any setup so the enqueued sync measures elapsed time from the moment this
        // run was requested.
        val startedAtMs = SystemClock.elapsedRealtime()
        // Tears down any previous run's receiver and jobs first, so only one run can update the
        // page at a time.
        clearRealDataSyncReceiver()
        // If the origin can't be captured, the run stops before a receiver is registered or a sync
        // is enqueued.
        val refreshOrigin = try {
            MasterDataRefreshOrigin.capture()
        } catch (exception: Exception) {
            CoreLogger.e(TAG, "激活主数据原来源不可用", exception)
            showRealDataSyncFailedState(getString(R.string.activation_sync_failed_message))
            return
        }
        val batchId = UUID.randomUUID().toString()
        syncPageSession = ActivationSyncPageSession(
            targetType,
            refreshOrigin,
            canSkip
        )
        setImportUiState(null)
        CoreLogger.i(TAG, "start activation real data sync flow deviceType=$targetType")
        realDataSyncTargetDeviceType = targetType
        realDataSyncOrigin = refreshOrigin
        realDataSyncReadiness = ActivationBusinessDataReadiness()
        uiState = ActivationUiState(
            mode = ActivationUiMode.CHECKING,
            title = getString(R.string.activation_syncing_title),
            message = getString(R.string.activation_syncing_message),
            detail = getString(R.string.activation_syncing_detail),
            isLoading = true,
            syncState = loadingActivationRealDataSyncState(),
            activationSyncCanSkip = canSkip,
            awaitingSyncStart = true
        )

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val safeIntent = intent ?: return
                val broadcastBatchId = safeIntent.getStringExtra(BusinessDataSyncProgressBroadcaster.EXTRA_BATCH_ID).orEmpty()
                // Broadcasts from an earlier or parallel run carry another batch id and are
                // dropped, so one run's events never change this run's state.
                if (broadcastBatchId != batchId) {
                    CoreLogger.d(TAG, "ignore unrelated real data broadcast batchId=$broadcastBatchId current=$batchId")
                    return
                }
                // A missing or negative origin extra becomes null and must still equal the origin
                // captured when this run started, or the event is ignored.
                val broadcastOrigin = safeIntent.getLongExtra(
                    BusinessDataSyncProgressBroadcaster.EXTRA_ORIGIN_GENERATION,
                    -1L
                ).takeIf { it >= 0L }?.let { MasterDataRefreshOrigin.fromToken(it, "激活页同步来源记录为空") }
                if (broadcastOrigin != refreshOrigin) {
                    CoreLogger.d(TAG, "ignore unrelated real data broadcast origin mismatch batchId=$batchId")
                    return
                }
                when (safeIntent.getStringExtra(BusinessDataSyncProgressBroadcaster.EXTRA_EVENT_TYPE)) {
                    BusinessDataSyncProgressBroadcaster.EVENT_SYNC_STARTED -> reduceRealDataSyncStarted(safeIntent)

                    BusinessDataSyncProgressBroadcaster.EVENT_TASK_RESULT -> reduceRealDataSyncTaskResult(safeIntent)

                    BusinessDataSyncProgressBroadcaster.EVENT_SYNC_FINISHED -> reduceRealDataSyncFinished(safeIntent)
                }
            }
        }
        realDataSyncReceiver = receiver
        registerRealDataSyncReceiver(receiver)

        realDataSyncEnqueueJob = lifecycleScope.launchIsolated {
            try {
                BusinessDataSyncManager.enqueueRealSync(
                    context = this@ActivationActivity,
                    triggerType = BusinessDataSyncTriggerType.ACTIVATION_SYNC,
                    shopScoped = false,
                    batchId = batchId,
                    origin = refreshOrigin,
                    startedElapsedMs = startedAtMs,
                    manualRefresh = manualRefresh
                )
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: IllegalStateException) {
                CoreLogger.e(TAG, "start real data sync failed", exception)
                // Only report the failure while this sync still owns the receiver.
                if (realDataSyncReceiver !== receiver) return@launchIsolated
                showRealDataSyncFailedState(
                    exception.message?.takeIf { it.isNotBlank() }
                        ?: getString(R.string.activation_sync_failed_message)
                )
            }
        }
    }

    internal fun reduceRealDataSyncStarted(intent: Intent) {
        val taskNames = intent.getStringArrayListExtra("extra_task_names").orEmpty()
        // Only names that are also in taskNames count as completed. Each one is marked SUCCESS in
        // the list before readiness is checked.
        val completedTaskNames = (intent.getStringArrayListExtra("extra_completed_task_names")
            ?: emptyList())
            .filter { it in taskNames }
        CoreLogger.i(
            TAG,
            "real data sync started taskCount=${taskNames.size}, tasks=$taskNames completed=$completedTaskNames"
        )
        realDataSyncReadiness?.started(taskNames, completedTaskNames)
        val base = loadingActivationRealDataSyncState(
            taskNames = taskNames
        )
        uiState = uiState.copy(
            isLoading = true,
            syncState = completedTaskNames.fold(base) { state, taskName ->
                state.upsertTask(
                    pendingActivationRealDataSyncTaskState(taskName).copy(
                        success = true,
                        status = ActivationRealDataSyncTaskStatus.SUCCESS,
                        isCurrent = true
                    )
                )
            },
            awaitingSyncStart = false
        )
        // Tasks already complete at start can make base data ready at once, so readiness is
        // checked here too.
        advanceActivationBusinessData()
    }

    internal fun reduceRealDataSyncTaskResult(intent: Intent) {
        val name = intent.getStringExtra("extra_task_name").orEmpty()
        val taskLabel = intent.getStringExtra("extra_task_label").orEmpty()
        val success = intent.getBooleanExtra("extra_success", false)
        val rowCount = intent.getIntExtra("extra_row_count", 0)
        val message = intent.getStringExtra("extra_message").orEmpty()
        CoreLogger.i(
            TAG,
            "real data sync task result name=$name, success=$success, rowCount=$rowCount, message=$message"
        )
        // If a result arrives before the started event, it is added to a fresh loading state.
        val currentState = uiState.syncState ?: loadingActivationRealDataSyncState()
        uiState = uiState.copy(
            syncState = currentState.upsertTask(
                ActivationRealDataSyncTaskUiState(
                    name = name,
                    label = activationRealDataTaskDisplayText(name, taskLabel),
                    scope = activationRealDataTaskScopeText(name),
                    status = if (success) {
                        ActivationRealDataSyncTaskStatus.SUCCESS
                    } else {
                        ActivationRealDataSyncTaskStatus.FAILED
                    },
                    success = success,
                    changed = intent.getBooleanExtra("extra_changed", false),
                    rowCount = intent.getIntExtra("extra_row_count", 0),
                    message = intent.getStringExtra("extra_message").orEmpty(),
                    order = activationRealDataTaskSortIndex(name)
                )
            )
        )
        realDataSyncReadiness?.record(name, success)
        // The task's message is passed only on failure, so it replaces the detail text just for
        // failed tasks.
        advanceActivationBusinessData(
            if (success) "" else message
        )
    }

    internal fun reduceRealDataSyncFinished(intent: Intent) {
        val success = intent.getBooleanExtra("extra_success", false)
        val message = intent.getStringExtra("extra_message").orEmpty()
        CoreLogger.i(
            TAG,
            "real data sync finished success=$success, message=$message"
        )
        // The ready path in advanceActivationBusinessData unregisters the receiver before opening
        // home, so a finish event that gets here means base data never became ready. It is shown
        // as a failure even when success is true.
        clearRealDataSyncReceiver()
        val failedMessage = if (success) {
            getString(R.string.activation_sync_failed_message)
        } else {
            message.ifBlank {
                getString(R.string.activation_sync_failed_message)
            }
        }
        showRealDataSyncFailedState(failedMessage)
    }

    // Stops on a required task failure; opens home once the base data is ready.
    private fun advanceActivationBusinessData(failureMessage: String = "") {
        // After the receiver is cleared readiness is null, so late calls do nothing.
        val readiness = realDataSyncReadiness ?: return
        if (readiness.hasRequiredFailure) {
            uiState = uiState.copy(
                mode = ActivationUiMode.FETCH_FAILED,
                message = getString(R.string.activation_sync_failed_message),
                detail = failureMessage.ifBlank { uiState.detail }
            )
            return
        }
        // Nothing happens while base data is still incomplete. Later task results call this again.
        if (!readiness.baseDataReady) return
        val targetType = realDataSyncTargetDeviceType ?: return
        val origin = realDataSyncOrigin ?: return
        // Must run before the completion job is stored: clearing cancels realDataSyncCompletionJob
        // and nulls the origin and target type, which is why both were read into locals above.
        clearRealDataSyncReceiver()
        uiState = uiState.copy(syncState = uiState.syncState?.copy(isCompleted = false))
        realDataSyncCompletionJob = lifecycleScope.launchIsolated {
            try {
                finishImportThenOpenHome(targetType, origin)
            } catch (exception: Exception) {
                // If the job was cancelled, this rethrows the cancellation instead of showing the
                // failed state.
                currentCoroutineContext().ensureActive()
                CoreLogger.e(TAG, "激活营业资料收尾原来源失效 token=${origin.request.token}", exception)
                showRealDataSyncFailedState(getString(R.string.activation_sync_failed_message))
            }
        }
    }

    private fun registerRealDataSyncReceiver(receiver: BroadcastReceiver) {
        val filter = IntentFilter("com.selvero.xyxpos.action.REAL_DATA_SYNC")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later the receiver is registered as not exported, so other apps cannot
            // send it this action.
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(receiver, filter)
        }
    }

    internal fun clearRealDataSyncReceiver() {
        val receiver = realDataSyncReceiver
        realDataSyncReceiver = null
        realDataSyncEnqueueJob?.cancel()
        realDataSyncEnqueueJob = null
        realDataSyncCompletionJob?.cancel()
        realDataSyncCompletionJob = null
        realDataSyncOrigin = null
        realDataSyncReadiness = null
        realDataSyncTargetDeviceType = null
        if (receiver != null) {
            // unregisterReceiver throws if the receiver is no longer registered. That error is
            // swallowed, and only cancellation is rethrown.
            runCatching { unregisterReceiver(receiver) }.onFailure { error ->
                if (error is CancellationException) {
                    throw error
                }
            }
        }
    }

    internal fun showRealDataSyncFailedState(message: String) {
        // If no sync state exists yet it stays null. An existing one keeps its task list and is
        // marked failed.
        val syncState = uiState.syncState?.copy(
            isCompleted = false,
            isFailed = true,
            isSuccess = false,
            statusMessage = message
        )
        uiState = ActivationUiState(
            mode = ActivationUiMode.FETCH_FAILED,
            title = getString(R.string.activation_sync_failed_title),
            message = getString(R.string.activation_sync_failed_message),
            detail = getString(R.string.activation_sync_failed_detail, message),
            isLoading = false,
            syncState = syncState,
            activationSyncCanSkip = syncPageSession?.canSkip == true
        )
    }

    companion object {
        private const val TAG = "ActivationActivity"
    }

}
