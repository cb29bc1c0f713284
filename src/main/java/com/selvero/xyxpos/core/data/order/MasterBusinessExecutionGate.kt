/*
 * Holds business commands and tracked network requests so that a reservation can wait for all of
 * them to end. execute and trackNetworkRequest raise a shared active count under the mutex. Each
 * replaces the completed idle deferred with a pending one when the count leaves zero. execute's
 * finally block and NetworkRequest.finish lower the count and complete idle at zero. reserve sets
 * draining, which makes new top-level read, execute and trackNetworkRequest calls throw. It then
 * cancels tracked requests, awaits idle, runs its block and clears draining.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class MasterBusinessExecutionGate(
    private val reserved: () -> Boolean,
) {
    /**
     * Counts write commands plus unfinished network requests, while reads are not counted, so
     * reserve never waits for a read.
     */
    private var active = 0
    private var draining = false
    private val mutex = Mutex()

    // Completed whenever no command or tracked network request is active.
    private var idle = CompletableDeferred<Unit>().apply { complete(Unit) }
    private val networkRequests = mutableSetOf<NetworkRequest>()

    suspend fun trackNetworkRequest(cancel: () -> Unit): NetworkRequest {
        currentCoroutineContext().ensureActive()
        mutex.withLock {
            if (draining || reserved()) throw IllegalStateException(THRESHOLD_MASTER_SWITCH_IN_PROGRESS)
            val request = NetworkRequest(cancel)
            networkRequests += request
            // Example: the first request moves active from 0 to 1 and swaps in a pending idle,
            // which a later reserve will await.
            if (active++ == 0) idle = CompletableDeferred()
            return request
        }
    }

    suspend fun isExecuting(): Boolean =
        currentCoroutineContext()[Operation]?.gate === this

    suspend fun <T> read(block: suspend () -> T): T {
        // Reads inside any operation of this gate skip the drain check, so a command already
        // running can keep reading while reserve waits.
        if (isExecuting()) return block()
        mutex.withLock {
            if (draining || reserved()) {
                throw IllegalStateException(THRESHOLD_MASTER_SWITCH_IN_PROGRESS)
            }
        }
        return withContext(Operation(this, writes = false)) {
            block()
        }
    }

    suspend fun <T> execute(block: suspend () -> T): T {
        // Nested writes on this gate run directly inside the outer command.
        currentCoroutineContext()[Operation]?.let { existing ->
            if (existing.gate === this && existing.writes) return block()
        }
        // A surrounding read does not count as nesting, so execute called from inside read still
        // takes the checks and raises the count.
        mutex.withLock {
            if (draining || reserved()) {
                throw IllegalStateException(THRESHOLD_MASTER_SWITCH_IN_PROGRESS)
            }
            if (active++ == 0) idle = CompletableDeferred()
        }
        val updateWork = CoreAppUpdateBusinessWork.begin("accepted-business-command")
        return try {
            withContext(Operation(this, writes = true)) {
                block()
            }
        } finally {
            // NonCancellable lets the decrement run even for a cancelled command; without it
            // active would stay above zero and reserve would wait forever.
            withContext(NonCancellable) {
                mutex.withLock {
                    active -= 1
                    if (active == 0) idle.complete(Unit)
                }
            }
            updateWork.close()
        }
    }

    suspend fun <T> reserve(block: () -> T): T {
        // A reservation from inside a write command would await an idle that this same command
        // keeps pending, so it is refused.
        currentCoroutineContext()[Operation]?.let { existing ->
            if (existing.gate === this && existing.writes) {
                throw IllegalStateException(THRESHOLD_MASTER_SWITCH_FROM_ACTIVE_BUSINESS)
            }
        }
        val (waitForIdle, requests) = mutex.withLock {
            if (draining) throw IllegalStateException(THRESHOLD_MASTER_SWITCH_IN_PROGRESS)
            draining = true
            // Only work admitted before draining was set is captured here and awaited.
            idle to networkRequests.toList()
        }
        try {
            // Cancel every tracked request, collecting failures into the first one.
            requests.fold<NetworkRequest, Exception?>(null) { failure, request ->
                try {
                    request.cancel()
                    failure
                } catch (error: Exception) {
                    // Example: if requests A and B both throw, A's exception is kept with B's
                    // added as suppressed; if none throw the fold yields null.
                    failure?.apply { if (this !== error) addSuppressed(error) } ?: error
                }
            }?.let { throw it }
            waitForIdle.await()
        } catch (error: Throwable) {
            withContext(NonCancellable) {
                mutex.withLock { draining = false }
            }
            throw error
        }
        return try {
            // The block runs with draining still set, so no new command or request can start
            // during it.
            block()
        } finally {
            withContext(NonCancellable) {
                mutex.withLock { draining = false }
            }
        }
    }

    inner class NetworkRequest(
        internal val cancel: () -> Unit,
    ) {
        private val updateWork =
            CoreAppUpdateBusinessWork.begin("accepted-business-http")

        suspend fun finish() {
            withContext(NonCancellable) {
                mutex.withLock {
                    // remove returns false on a repeated finish, so the count is never lowered
                    // twice for one request.
                    if (networkRequests.remove(this@NetworkRequest)) {
                        updateWork.close()
                        active -= 1
                        if (active == 0) idle.complete(Unit)
                    }
                }
            }
        }
    }

    private class Operation(
        val gate: MasterBusinessExecutionGate,
        val writes: Boolean,
    ) : AbstractCoroutineContextElement(Key) {
        companion object Key : CoroutineContext.Key<Operation>
    }

    companion object {
        const val THRESHOLD_MASTER_SWITCH_FROM_ACTIVE_BUSINESS =
            "MASTER_SWITCH_FROM_ACTIVE_BUSINESS"
        const val THRESHOLD_MASTER_SWITCH_IN_PROGRESS =
            "MASTER_SWITCH_IN_PROGRESS"
    }
}
