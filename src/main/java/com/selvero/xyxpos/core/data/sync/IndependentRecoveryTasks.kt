/*
 * Runs named recovery jobs in a scope, keeping one entry per name with the identity it was
 * launched for. A repeat launch with the same identity while the job is active is ignored;
 * otherwise the old job is cancelled and replaced. A lock on the map guards every change, and a
 * job's completion handler removes its entry only if it was not replaced. Non-cancellation
 * failures go to the failed callback.
 */
package com.selvero.xyxpos.core.data.sync

import com.selvero.xyxpos.core.coroutine.launchIsolated
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

class IndependentRecoveryTasks(
    private val scope: CoroutineScope
) {
    private val running = mutableMapOf<Any, Running>()

    fun launch(
        name: Any,
        identity: Any,
        validate: () -> Unit,
        failed: (String, Exception) -> Unit,
        action: suspend () -> Unit
    ) {
        launchObserved(name, identity, validate, failed = failed, completed = {}, action = action)
    }

    fun launchObserved(
        name: Any,
        identity: Any,
        validate: () -> Unit,
        failed: (String, Exception) -> Unit,
        completed: (Throwable?) -> Unit,
        action: suspend () -> Unit
    ) {
        try {
            synchronized(running) {
                // If the scope's job is already finished or cancelled, nothing is launched and
                // validate is not called.
                scope.coroutineContext[Job]?.takeIf { !it.isActive }?.let { return }
                validate()
                val current = running[name]
                // Same identity and still active means a duplicate request, so the running job is
                // kept.
                if (current?.identity == identity && current.job.isActive) return
                current?.job?.cancel()
                lateinit var job: Job
                // Started lazily so the entry is registered before the task can complete.
                job = scope.launchIsolated(start = CoroutineStart.LAZY) {
                    try {
                        validate()
                        action()
                        validate()
                    } catch (error: CancellationException) {
                        // Cancellation is rethrown so a replaced or cancelled job ends as
                        // cancelled rather than reporting a failure.
                        throw error
                    } catch (error: Exception) {
                        failed(name.toString(), error)
                    }
                }
                running[name] = Running(identity = identity, job = job)
                job.invokeOnCompletion { cause ->
                    synchronized(running) {
                        // Compared by reference so that an older job finishing late does not
                        // remove the entry of its replacement.
                        if (running[name]?.job === job) running.remove(name)
                    }
                    completed(cause)
                }
                job.start()
            }
        } catch (ignored: CancellationException) {
        } catch (error: Exception) {
            failed(name.toString(), error)
        }
    }

    fun cancelAll() {
        synchronized(running) {
            val jobs = running.values.map { it.job }
            running.clear()
            jobs.forEach { it.cancel() }
        }
    }

    fun cancelObsolete(identity: Any, validate: () -> Unit) {
        synchronized(running) {
            validate()
            // Entries are not removed here; each cancelled job's completion handler removes its
            // own entry.
            val jobs = running.values.filter { it.identity != identity }.map { it.job }
            jobs.forEach { it.cancel() }
        }
    }

    private data class Running(val identity: Any, val job: Job)
}

/**
 * Steps run concurrently and each catches its own exception, so one failure does not cancel the
 * others; returns true only if all succeeded, and true for an empty list.
 */
suspend fun runConcurrentRecoverySteps(
    steps: List<Pair<String, suspend () -> Unit>>,
    failed: (String, Exception) -> Unit
): Boolean {
    return coroutineScope {
        steps.map { (name, step) ->
            async {
                try {
                    step()
                    true
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    failed(name, error)
                    false
                }
            }
        }.awaitAll().all { it }
    }
}
