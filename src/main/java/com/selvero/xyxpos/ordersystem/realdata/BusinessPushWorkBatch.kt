/*
 * Runs keyed work items with bounded parallelism: one caller at a time drains every admitted item,
 * and each caller gets back only its own item's outcome. prepare registers an idle ticket, accept
 * or process admits it, and discardUnstarted drops it only while it is still idle. A finished
 * ticket keeps its result in the map until the process call for its id removes it.
 */
package com.selvero.xyxpos.ordersystem.realdata

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class BusinessPushWorkBatch<T>(private val concurrency: Int = 4) {
    init {
        require(concurrency > 0)
    }

    private val monitor = Any()
    private val tickets = linkedMapOf<String, Ticket<T>>()
    /**
     * Conflated, so a burst of signals merges into one wake-up; the drain loop rereads all ticket
     * state after each wake, so no finish is lost.
     */
    private val changed = Channel<Unit>(Channel.CONFLATED)
    private val drainMutex = Mutex()

    fun prepare(id: String, value: T) {
        synchronized(monitor) { tickets.getOrPut(id) { Ticket(value) } }
    }

    fun accept(id: String) {
        synchronized(monitor) { tickets[id]?.admitted = true }
        changed.trySend(Unit)
    }

    fun discardUnstarted(id: String) {
        synchronized(monitor) {
            tickets[id]
                ?.takeUnless { it.admitted || it.running || it.result != null }
                ?.let { tickets.remove(id) }
        }
    }

    suspend fun process(id: String, value: T, handle: suspend (T) -> Unit) {
        drainMutex.withLock {
            synchronized(monitor) {
                tickets.getOrPut(id) { Ticket(value) }.admitted = true
            }
            try {
                coroutineScope {
                    while (true) {
                        val started = synchronized(monitor) {
                            // Free slots, for example concurrency 4 with 1 ticket running gives 3,
                            // so at most 3 ready tickets start on this pass.
                            val slots = concurrency - tickets.values.count { it.running }
                            val ready = tickets.values.asSequence()
                                .filter { it.admitted && !it.running && it.result == null }
                                .take(slots)
                                .toList()
                            ready.forEach { it.running = true }
                            ready
                        }
                        started.forEach { ticket ->
                            launch(Dispatchers.IO) {
                                // The failure is stored rather than thrown, so one failing handler
                                // does not cancel its siblings in the scope.
                                ticket.result = runCatching { handle(ticket.value) }
                                synchronized(monitor) { ticket.running = false }
                                changed.trySend(Unit)
                            }
                        }
                        // Keep draining while any admitted ticket is still running or has no result yet.
                        val pending = synchronized(monitor) {
                            tickets.values.any { it.admitted && (it.running || it.result == null) }
                        }
                        if (!pending) break
                        changed.receive()
                    }
                }
            } finally {
                // Clears stale running flags if the scope ends early, so a later drain can start
                // those tickets again.
                synchronized(monitor) { tickets.values.forEach { it.running = false } }
            }
            // Rethrows only this id's failure; other tickets keep their results for their own
            // callers.
            requireNotNull(synchronized(monitor) { tickets.remove(id) }?.result).getOrThrow()
        }
    }

    private class Ticket<T>(
        val value: T,
        var admitted: Boolean = false,
        var running: Boolean = false,
        var result: Result<Unit>? = null,
    )
}
