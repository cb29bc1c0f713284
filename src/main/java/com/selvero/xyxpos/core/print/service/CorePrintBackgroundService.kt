/*
 * Runs persisted print queue tasks in the background. enqueue stores a task in PrintQueueTaskStore
 * and schedules a job intent that carries only its queue id. onHandleWork reloads the task by that
 * id, claims it and runs it through the print coordinator. The queue store is the only link
 * between the two sides, so a task whose scheduling fails stays stored until resumeQueuedTasks
 * schedules it again. Tasks found still RUNNING are never run again; they become pending tasks
 * that need manual confirmation and are removed from the queue.
 */
package com.selvero.xyxpos.core.print.service

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.background.CoreJobIntentService
import com.selvero.xyxpos.core.background.CoreJobIntentWorkEnqueuer
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.print.PrintLocalizedText
import com.selvero.xyxpos.core.print.builtin.BuiltInPrinterAutoRegistrar
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore
import com.selvero.xyxpos.core.print.model.PrinterDocumentType
import com.selvero.xyxpos.core.print.persistence.PendingPrintTaskStore
import com.selvero.xyxpos.core.print.persistence.PrintQueueTaskStore
import com.selvero.xyxpos.core.print.persistence.QueuedPrintTask
import com.selvero.xyxpos.core.print.persistence.QueuedPrintTaskState
import com.selvero.xyxpos.core.print.usb.UsbPrinterAutoRegistrar
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking

/**
 * Executes persisted print queue tasks in the background.
 */
class CorePrintBackgroundService : CoreJobIntentService() {
    /**
     * Belongs to this service instance and becomes true only once both registrars succeed, so a
     * partial failure is retried before the next task.
     */
    private var printerRegistrationChecked = false

    /**
     * A failure from handleQueueWork is only logged, so one bad task does not escape the worker,
     * but CancellationException is rethrown so cancellation still propagates.
     */
    override fun onHandleWork(intent: Intent) {
        runCatching { handleQueueWork(intent) }
            .onFailure { error ->
                if (error is CancellationException) throw error
                CoreLogger.e(TAG, "\u540e\u53f0\u6253\u5370 Service \u5904\u7406\u4efb\u52a1\u5f02\u5e38", error)
            }
    }

    private fun handleQueueWork(intent: Intent) {
        // A missing or blank extra means there is nothing to run.
        val queueId = intent.getStringExtra(EXTRA_QUEUE_ID).orEmpty()
        if (queueId.isBlank()) return
        val queuedTask = PrintQueueTaskStore.load(queueId) ?: return
        // This check comes before the shop check, so a stale RUNNING entry is recovered and
        // removed whatever shop is currently active.
        if (queuedTask.state == QueuedPrintTaskState.RUNNING) {
            // A task still marked RUNNING was interrupted earlier; its outcome is unknown.
            recoverInterruptedTask(queuedTask)
            PrintQueueTaskStore.remove(queueId)
            return
        }

        // With no active shop scope, or a task owned by another shop, the method returns without
        // touching the task, which stays in the store for a later resume.
        val expectedShopToken = ShopDataScope.captureTokenOrNull() ?: return
        if (expectedShopToken.shopId != queuedTask.shopId) return
        // The task is claimed only after the shop check passes; a null result means it cannot be
        // taken, and nothing is printed.
        val task = PrintQueueTaskStore.takeForExecution(queueId) ?: return
        ensurePrinterRegistration()
        val start = SystemClock.elapsedRealtime()
        // runBlocking runs the suspending coordinator call on this worker thread; a thrown error
        // counts as a failed print, and the task is recovered only while the shop scope still
        // matches the captured token.
        val success = runCatching {
            runBlocking { CorePrintCoordinatorStore.get().executeQueuedPrintTask(task) }
        }.getOrElse { error ->
            if (error is CancellationException) throw error
            CoreLogger.e(TAG, "\u540e\u53f0\u6253\u5370\u4efb\u52a1\u6267\u884c\u5f02\u5e38 queueId=$queueId requestId=${task.request.requestId}", error)
            ShopDataScope.withUnchanged(expectedShopToken) { recoverInterruptedTask(task) }
            false
        }
        // Removal is also guarded by the token, so if the shop changed during printing the queue
        // entry is not removed here.
        ShopDataScope.withUnchanged(expectedShopToken) {
            PrintQueueTaskStore.remove(queueId)
        }
        // A failure always shows an error notice, while a success shows a notice only for
        // DINING_QUEUE documents.
        if (!success) {
            CoreProminentNoticeManager.showError(getString(R.string.core_common_saved_print_failed_reprint))
        } else if (task.request.documentType == PrinterDocumentType.DINING_QUEUE) {
            CoreProminentNoticeManager.showSuccess(PrintLocalizedText.resolve(R.string.print_queue_sent))
        }
        // costMillis starts after printer registration, so it covers execution, recovery and
        // removal only.
        CoreLogger.i(TAG, "background print finish queueId=$queueId requestId=${task.request.requestId} success=$success costMillis=${SystemClock.elapsedRealtime() - start}")
    }

    private fun ensurePrinterRegistration() {
        if (printerRegistrationChecked) return
        // Each registrar is wrapped on its own, so a failure in the built-in one still lets USB
        // registration run.
        val receiptRegistered = runCatching {
            BuiltInPrinterAutoRegistrar.registerReceiptPrinterIfAvailable()
        }.onFailure { error ->
            if (error is CancellationException) throw error
            CoreLogger.w(TAG, "\u540e\u53f0\u6253\u5370\u524d\u5185\u7f6e\u6253\u5370\u673a\u6ce8\u518c\u5931\u8d25: ${error.message.orEmpty()}")
        }.isSuccess
        val usbRegistered = runCatching {
            // The suspending USB registration is bridged with runBlocking and given the
            // application context.
            runBlocking { UsbPrinterAutoRegistrar.registerConnected(applicationContext) }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            CoreLogger.w(TAG, "\u540e\u53f0\u6253\u5370\u524d USB \u6253\u5370\u673a\u6ce8\u518c\u5931\u8d25: ${error.message.orEmpty()}")
        }.isSuccess
        // Retry registration on the next task unless both registrations succeeded.
        printerRegistrationChecked = receiptRegistered && usbRegistered
    }

    /**
     * Marks an interrupted task for manual confirmation: the existing retry task if present,
     * otherwise a new interrupted pending task.
     */
    private fun recoverInterruptedTask(task: QueuedPrintTask) {
        val retryTaskId = task.retryTaskId
        // The existing retry task is reused only when its id is non-blank and still loads from the
        // pending store; otherwise a new pending entry is built from the request, with a null
        // target device passed as 0.
        if (!retryTaskId.isNullOrBlank() && PendingPrintTaskStore.load(retryTaskId) != null) {
            PendingPrintTaskStore.markFailure(retryTaskId, INTERRUPTED_ERROR)
        } else {
            PendingPrintTaskStore.markInterrupted(task.request, task.targetDeviceId ?: 0, INTERRUPTED_ERROR)
        }
    }

    companion object {
        private const val TAG = "CorePrintService"
        private const val INTERRUPTED_ERROR = "\u540e\u53f0\u6253\u5370\u88ab\u4e2d\u65ad\uff0c\u7ed3\u679c\u672a\u77e5\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u5df2\u51fa\u7eb8"
        private const val JOB_ID = 5790032
        private const val EXTRA_QUEUE_ID = "print_queue_id"

        /** Persists the task and schedules the service; returns false only if the task could not be persisted. */
        fun enqueue(
            task: QueuedPrintTask,
            expectedShopToken: ShopDataScopeToken? = null,
            onFailure: (Throwable) -> Unit = {},
        ): Boolean {
            // Without an application context the task is neither stored nor scheduled; onFailure
            // receives the error and the result is false.
            val appContext = runCatching { CoreDatabaseManager.getApplicationContext() }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    CoreLogger.e(TAG, "\u6253\u5370\u4efb\u52a1\u5165\u961f\u5931\u8d25\uff0c\u5e94\u7528\u4e0a\u4e0b\u6587\u672a\u521d\u59cb\u5316", error)
                    onFailure(error)
                }
                .getOrElse { return false }
            // A store exception returns false after onFailure. A plain false result means the
            // store did not insert, and the existing entry is then inspected instead of being
            // scheduled blindly.
            val enqueueResult = runCatching {
                PrintQueueTaskStore.enqueue(task, expectedShopToken)
            }.onFailure { error ->
                if (error is CancellationException) throw error
                CoreLogger.e(TAG, "\u6253\u5370\u4efb\u52a1\u6301\u4e45\u5316\u5931\u8d25 queueId=${task.queueId}", error)
                onFailure(error)
            }
            if (enqueueResult.isFailure) return false
            val inserted = enqueueResult.getOrDefault(false)
            if (inserted) {
                return schedulePersistedTask(appContext, task.queueId)
            }

            // For example, enqueuing a task whose queue id is already stored as QUEUED gives
            // inserted=false, this load returns the entry, and the last line schedules it again
            // and returns true.
            val loadResult = runCatching {
                PrintQueueTaskStore.load(task.queueId)
            }.onFailure { error ->
                if (error is CancellationException) throw error
                CoreLogger.e(TAG, "\u5df2\u6709\u6253\u5370\u4efb\u52a1\u8bfb\u53d6\u5931\u8d25\uff0c\u4fdd\u7559\u539f\u4efb\u52a1 queueId=${task.queueId}", error)
                onFailure(error)
            }
            // If the existing entry cannot be read, the call returns false and leaves that entry
            // untouched.
            if (loadResult.isFailure) return false

            val existingTask = loadResult.getOrNull()
            if (existingTask == null) {
                // Already consumed by the background service.
                CoreLogger.i(TAG, "\u6253\u5370\u4efb\u52a1\u5df2\u88ab\u540e\u53f0\u6d88\u8d39 queueId=${task.queueId}")
                return true
            }
            if (existingTask.state == QueuedPrintTaskState.RUNNING) {
                // Already being executed; no need to schedule again.
                return true
            }
            // Reached for an existing entry that is not RUNNING, which is rescheduled under the
            // same queue id.
            return schedulePersistedTask(appContext, task.queueId)
        }

        /**
         * Reschedules queued tasks and recovers tasks left RUNNING; a failing item is logged
         * and kept in the queue without affecting the others.
         */
        fun resumeQueuedTasks(context: Context) {
            // No shop check is made here; RUNNING entries are recovered exactly as
            // recoverInterruptedTask does, and QUEUED entries are only scheduled.
            PrintQueueTaskStore.loadAll().forEach { task ->
                try {
                    when (task.state) {
                        QueuedPrintTaskState.QUEUED -> {
                            // The Boolean result is ignored because schedule has already logged
                            // the failure and the task stays QUEUED for the next resume.
                            schedule(context.applicationContext, task.queueId)
                        }
                        QueuedPrintTaskState.RUNNING -> {
                            val retryTaskId = task.retryTaskId
                            if (!retryTaskId.isNullOrBlank() && PendingPrintTaskStore.load(retryTaskId) != null) {
                                PendingPrintTaskStore.markFailure(retryTaskId, INTERRUPTED_ERROR)
                            } else {
                                PendingPrintTaskStore.markInterrupted(task.request, task.targetDeviceId ?: 0, INTERRUPTED_ERROR)
                            }
                            // The entry is removed only after marking succeeds; if marking throws,
                            // the catch below keeps the entry so the next resume tries again.
                            PrintQueueTaskStore.remove(task.queueId)
                        }
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    CoreLogger.e(TAG, "\u6253\u5370\u6062\u590d\u5355\u9879\u5931\u8d25\uff0c\u4fdd\u7559\u539f\u961f\u5217 task=$task", error)
                }
            }
        }

        /**
         * Every queue id is scheduled under the same JOB_ID; the intent carries only the id, and
         * the task itself is reloaded from the store when handled. Any exception other than
         * cancellation gives false.
         */
        private fun schedule(context: Context, queueId: String): Boolean {
            return runCatching {
                val intent = Intent(context, CorePrintBackgroundService::class.java)
                    .putExtra(EXTRA_QUEUE_ID, queueId)
                CoreJobIntentWorkEnqueuer.enqueue(
                    context = context,
                    service = CorePrintBackgroundService::class.java,
                    jobId = JOB_ID,
                    work = intent,
                )
                true
            }.onFailure { error ->
                if (error is CancellationException) throw error
                CoreLogger.e(TAG, "\u540e\u53f0\u6253\u5370 Service \u8c03\u5ea6\u5931\u8d25 queueId=$queueId", error)
            }.getOrDefault(false)
        }

        private fun schedulePersistedTask(context: Context, queueId: String): Boolean {
            if (schedule(context, queueId)) return true
            // The task stays persisted and is picked up again by resumeQueuedTasks.
            CoreLogger.w(TAG, "\u6253\u5370\u4efb\u52a1\u5df2\u5165\u961f\u4f46\u8c03\u5ea6\u5931\u8d25\uff0c\u4fdd\u7559\u539f\u4efb\u52a1\u7b49\u5f85\u6062\u590d queueId=$queueId")
            // Returns true even when scheduling failed, because the task is already stored, which
            // keeps false for persistence failures only.
            return true
        }
    }
}
