/*
 * Runs a blocking printer write under a deadline. One daemon scheduler thread closes the
 * connection if the write outlasts the timeout. A shared three-state flag decides whether the
 * write or the timeout got there first, and a timed-out write becomes a SocketTimeoutException.
 */
package com.selvero.xyxpos.core.print.execute

import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

internal object PrinterConnectionDeadline {
    private val scheduler = ScheduledThreadPoolExecutor(1) { runnable ->
        Thread(runnable, "printer-connection-deadline").apply {
            isDaemon = true
        }
    }

    fun <T> run(timeoutMillis: Long, closeConnection: () -> Unit, write: () -> T): T {
        require(timeoutMillis > 0L)

        // Only one of FINISHED or TIMED_OUT can win the swap away from NOT_CLOSED.
        val closed = AtomicInteger(NOT_CLOSED)
        val closeError = AtomicReference<Throwable?>()
        val timeout = scheduler.schedule({
            if (closed.compareAndSet(NOT_CLOSED, TIMED_OUT)) {
                try {
                    closeConnection()
                } catch (error: Exception) {
                    closeError.set(error)
                }
            }
        }, timeoutMillis, TimeUnit.MILLISECONDS)

        return try {
            try {
                write().also {
                    // The write returned, but the timeout had already closed the connection, so
                    // its result is dropped as a timeout.
                    if (!closed.compareAndSet(NOT_CLOSED, FINISHED)) {
                        throw SocketTimeoutException()
                    }
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                // An error thrown before the timeout fired is rethrown as is, and the timeout can
                // no longer close the connection.
                if (closed.compareAndSet(NOT_CLOSED, FINISHED)) throw error
                if (closed.get() != TIMED_OUT) throw error

                throw SocketTimeoutException().apply {
                    initCause(error)
                    closeError.get()?.let { addSuppressed(it) }
                }
            }
        } finally {
            // Stops a pending timeout from closing the connection after return; purge removes the
            // cancelled task from the queue.
            closed.compareAndSet(NOT_CLOSED, FINISHED)
            timeout.cancel(false)
            scheduler.purge()
        }
    }

    private const val NOT_CLOSED = 0
    private const val FINISHED = 1
    private const val TIMED_OUT = 2
}
