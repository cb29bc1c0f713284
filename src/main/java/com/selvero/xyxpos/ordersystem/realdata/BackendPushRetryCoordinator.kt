/*
 * Persists backend push batches that need retrying and runs one background coroutine at a time to
 * resend them. enqueueValidated stores a new entry already claimed by the caller's attempt and
 * process, and complete either removes it or marks it failed. Both complete and resume call wake,
 * which sets a wake flag and launches the runner only if none is running. The runner repeatedly
 * resolves the current identity, recovers claims left by ended processes, claims each due entry
 * with a fresh lease and dispatches it. It stops when nothing is left, the identity no longer
 * allows listening, or scans keep failing.
 */
package com.selvero.xyxpos.ordersystem.realdata

import android.content.Context

import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.realdata.BackendPushFailurePolicy
import com.selvero.xyxpos.core.data.sync.logSyncFailure
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreProcessIdentity

import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object BackendPushRetryCoordinator {
    private const val TAG = "BackendPushRetry"
    private const val RUNNER_POLL_MILLIS = 5_000L
    /**
     * A fresh entry's nextRetryAtMillis and each claim's new nextRetryAtMillis both lie one lease
     * ahead, so an attempt that never completes comes due again after 120 s.
     */
    private const val PROCESSING_LEASE_MILLIS = 120_000L

    private val retryScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("BackendPushRetryCoordinator")
    )
    private val runnerStarted = AtomicBoolean(false)
    /**
     * Wakes that arrive while a runner is busy only set this flag, and the running loop runs
     * another pass instead of a second runner starting.
     */
    private val runnerWakeRequested = AtomicBoolean(false)
    /**
     * Entries are scanned and claimed only while hasRemaining is true for their key, and each
     * claim must acquire from it; resume restarts it.
     */
    private val retryRound = BackendPushRetryRound()

    fun enqueueValidated(
        context: Context,
        expectedIdentity: BackendPushIdentity,
        batchNo: String,
        payload: String
    ): BackendPushRetryEntry? {
        val retryContext = context.applicationContext
        // The caller holds this attempt id as the entry's first claim and must pass it back to
        // complete.
        val attemptId = UUID.randomUUID().toString()
        return BackendPushRetryStore.enqueueIfAbsent(
            context = retryContext,
            entry = BackendPushRetryEntry(
                identity = expectedIdentity,
                batchNo = batchNo,
                payload = payload,
                retryCount = 0,
                nextRetryAtMillis = System.currentTimeMillis() + PROCESSING_LEASE_MILLIS,
                createdAtMillis = System.currentTimeMillis(),
                lastError = "",
                processingAttemptId = attemptId,
                processingProcessId = CoreProcessIdentity.id
            )
        )
    }

    fun complete(
        context: Context,
        expectedIdentity: BackendPushIdentity,
        batchNo: String,
        success: Boolean,
        processingAttemptId: String?,
        error: String = ""
    ): Boolean {
        val retryContext = context.applicationContext
        val key = backendPushRetryKey(expectedIdentity, batchNo)
        try {
            // On failure a null processingAttemptId makes requireNotNull throw, but that happens
            // inside try, so wake still runs.
            return if (success) {
                BackendPushRetryStore.remove(retryContext, key, processingAttemptId)
                true
            } else {
                BackendPushRetryStore.markFailed(
                    context = retryContext,
                    key = key,
                    processingAttemptId = requireNotNull(processingAttemptId),
                    error = error
                )
            }
        } finally {
            // Waking in finally makes the runner rescan even when the store call throws.
            wake(retryContext)
        }
    }

    fun resume(context: Context) {
        retryRound.restart()
        wake(context)
    }

    internal fun wake(context: Context) {
        val retryContext = context.applicationContext
        runnerWakeRequested.set(true)
        // Only the caller that flips runnerStarted from false to true launches a runner; every
        // other caller returns with the wake flag left set.
        if (!runnerStarted.compareAndSet(false, true)) return
        retryScope.launch {
            try {
                do {
                    // The flag is cleared before the pass, so a wake arriving during runRetryLoop
                    // makes the do-while run once more.
                    runnerWakeRequested.set(false)
                    runRetryLoop(retryContext)
                } while (runnerWakeRequested.get())
            } finally {
                runnerStarted.set(false)
                // A wake request may have arrived after the loop ended; start a new runner for it.
                if (isActive && runnerWakeRequested.get()) {
                    wake(retryContext)
                }
            }
        }
    }

    private suspend fun runRetryLoop(context: Context) {
        // This counts consecutive failed scans and is reset after any scan that finds entries; the
        // third failure in a row ends the loop.
        var scanFailures = 0
        // 重试 runner 只遵循本机当前身份。
        while (true) {
            try {
                val access = BackendPushRolePolicy.resolve(context)
                val identity = access.identity ?: break
                if (!access.allowsCloudListener) break
                // Claims held by processes that have ended are recovered before listing, so their
                // entries can be claimed again.
                BackendPushRetryStore.recoverEndedProcessClaims(context, identity)
                val entries = BackendPushRetryStore.forIdentity(context, identity).filter { retryRound.hasRemaining(it.key) }
                if (entries.isEmpty()) break
                scanFailures = 0
                retryBackendPushEntries(
                    entries = entries,
                    nowMillis = System.currentTimeMillis(),
                    isCurrent = { BackendPushRolePolicy.isCurrentIdentity(context, it.identity) },
                    claim = { entry ->
                        if (!retryRound.hasRemaining(entry.key)) return@retryBackendPushEntries null
                        val now = System.currentTimeMillis()
                        BackendPushRetryStore.claimDue(
                            context = context,
                            expected = entry,
                            nowMillis = now,
                            nextRetryAtMillis = now + PROCESSING_LEASE_MILLIS
                        )?.also {
                            // claimDue returned an entry, so this process owns it; acquire is
                            // expected to succeed because hasRemaining was checked just before,
                            // and check throws otherwise.
                            check(retryRound.acquire(entry.key))
                        }
                    },
                    dispatch = { claimed ->
                        CoreLogger.i(TAG, "重试 CateringX 推送 key=${claimed.key} retryCount=${claimed.retryCount}")
                        RealDataPushMessageDispatcher.handlePersistedRetry(context, claimed)
                    },
                    failed = { entry, error ->
                        logSyncFailure(TAG, "推送重试单项失败 key=${entry.key}", entry.payload, error)
                    }
                )
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the scope can stop the runner instead of counting it
                // as a scan failure.
                throw error
            } catch (error: Exception) {
                logSyncFailure(TAG, "推送重试扫描失败", null, error)
                scanFailures += 1
                // A scan error the failure policy rejects ends the loop at once.
                if (!BackendPushFailurePolicy.shouldRetry(error) || scanFailures >= 3) {
                    break
                }
            }
            // While entries remain, passes repeat every 5 s until none are left.
            delay(RUNNER_POLL_MILLIS)
        }
    }

}
