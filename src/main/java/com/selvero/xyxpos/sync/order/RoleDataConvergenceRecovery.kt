/*
 * Runs the named suspend steps for one key concurrently and remembers which finished, so a repeat
 * call for that key reruns only the rest. Calls return at once while the key is running or already
 * complete. Each call takes a new revision; outcomes from a call overtaken by reset are discarded.
 * Failed steps get retry records that defer them on later calls.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.realdata.BackendPushFailurePolicy
import com.selvero.xyxpos.core.data.sync.runConcurrentRecoverySteps
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import java.util.concurrent.CancellationException

class RoleDataConvergenceRecovery(private val nowMillis: () -> Long = { System.nanoTime() / 1_000_000L }) {
    private val lock = Any()
    private data class Retry(
        var attempts: Int = 0,
        var nextAt: Long = 0L,
        var roundEnded: Boolean = false
    )
    private val completedSteps = linkedSetOf<String>()
    private val retries = LinkedHashMap<String, Retry>()
    private val activeAttempts = LinkedHashMap<String, Long>()
    private var progressKey: String? = null
    // Bumped by every call and by reset; step outcomes are recorded only while it still equals the
    // call's own number.
    private var revision = 0L
    private var completedKey: String? = null

    suspend fun recover(
        key: String,
        steps: List<Pair<String, suspend () -> Unit>>,
        validate: () -> Unit,
        failed: (String, Exception) -> Unit
    ) {
        currentCoroutineContext().ensureActive()
        validate()
        val (attempt, remaining) = synchronized(lock) {
            if (completedKey == key || key in activeAttempts) return
            completedKey = null
            // Switching to another key drops the previous key's completed steps and retry records.
            if (progressKey != key) {
                progressKey = key
                completedSteps.clear()
                retries.clear()
            }
            val next = revision + 1L
            revision = next
            activeAttempts[key] = next
            next to steps.filterNot { completedSteps.contains(it.first) }
        }
        try {
            val result = runConcurrentRecoverySteps(
                remaining.map { (name, step) ->
                    name to suspend {
                    // Steps still in back-off, out of attempts or ended for this round are deferred.
                    currentCoroutineContext().ensureActive(); validate(); synchronized(lock) { retries[name]?.let { if (it.roundEnded || it.attempts >= 5 || nowMillis() < it.nextAt) throw RoleRecoveryDeferredException() }; Unit }
                    try {
                        step()
                    } catch (error: Exception) {
                        // Cancellation and deferral pass through without counting as attempts.
                        if (error is CancellationException || error is RoleRecoveryDeferredException) throw error
                        // Exponential back-off from 5 s, capped at 60 s.
                        synchronized(lock) { if (revision != attempt) return@synchronized; val retry = retries.getOrPut(name) { Retry() }; retry.attempts++; retry.roundEnded = !BackendPushFailurePolicy.shouldRetry(error); retry.nextAt = nowMillis() + (5_000L shl (retry.attempts - 1)).coerceAtMost(60_000L) }
                        throw error
                    } finally { currentCoroutineContext().ensureActive(); validate() }
                    synchronized(lock) { if (revision == attempt) completedSteps += name }
                }
            },
            ) { name, error ->
                if (error !is RoleRecoveryDeferredException) failed(name, error)
            }
            validate()
            // The key is marked done only when the runner returns true and no reset intervened.
            synchronized(lock) { if (result && revision == attempt) completedKey = key }
        } finally {
            // Removes only this call's own entry, keeping a later call's registration after a
            // reset.
            synchronized(lock) { if (activeAttempts[key] == attempt) activeAttempts.remove(key) }
        }
    }

    fun reset() = synchronized(lock) { revision++; completedKey = null; progressKey = null; completedSteps.clear(); activeAttempts.clear(); retries.clear() }
    // Keeps completed steps but clears back-off and attempt counts, so failed steps run on the
    // next call.
    fun resumeFailedSteps() = synchronized(lock) { retries.clear() }
}
