/*
 * Queues messages for acknowledgement handling and drains them in order on one coroutine. That
 * coroutine is started on demand and ends when the queue empties. The deque and the worker token
 * are only touched while holding the deque's lock. Every accepted message goes either to consume
 * or to failed, including messages still queued when the worker stops.
 */
package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.coroutine.launchIsolated
import java.util.ArrayDeque
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive

/** ACK 使用独立的有界队列，由单个协程按顺序处理。 */
internal class BusinessAcknowledgementQueue(
    private val scope: CoroutineScope,
    private val consume: suspend (BusinessMessage) -> Unit,
    private val failed: (BusinessMessage, Throwable) -> Unit,
    private val capacity: Int = 64,
) {
    init {
        require(capacity > 0)
    }

    private val pending = ArrayDeque<BusinessMessage>()
    /**
     * Identity token of the current worker; null means the next offer must start one.
     */
    private var worker: Any? = null

    fun offer(message: BusinessMessage): Boolean = synchronized(pending) {
        // A full or inactive queue refuses the message without failing it; with capacity 64, a
        // 65th waiting message is refused.
        if (!scope.isActive || pending.size >= capacity) return false
        pending.addLast(message)
        if (worker == null) {
            val owner = Any()
            worker = owner
            scope.launchIsolated(start = CoroutineStart.LAZY) {
                while (true) {
                    val next = synchronized(pending) {
                        if (pending.isEmpty()) {
                            // The empty check and the token release happen under one lock, so a
                            // racing offer either gets drained here or starts a new worker.
                            if (worker === owner) worker = null
                            null
                        } else {
                            pending.removeFirst()
                        }
                    } ?: return@launchIsolated
                    try {
                        consume(next)
                    } catch (error: CancellationException) {
                        failed(next, error)
                        // The cancelled message is reported first. The loop then stops only if
                        // this coroutine itself is cancelled; otherwise it continues.
                        coroutineContext.ensureActive()
                    } catch (error: Exception) {
                        failed(next, error)
                    }
                }
            }.apply {
                invokeOnCompletion { cause ->
                    synchronized(pending) {
                        // A worker that already released its token has nothing to abandon;
                        // messages queued since then belong to a newer worker.
                        if (worker !== owner) return@invokeOnCompletion
                        worker = null
                        val abandoned = pending.toList()
                        pending.clear()
                        abandoned
                    }.forEach { abandoned ->
                        failed(abandoned, cause ?: CancellationException("ACK worker stopped"))
                    }
                }
            }.start()
        }
        true
    }
}
