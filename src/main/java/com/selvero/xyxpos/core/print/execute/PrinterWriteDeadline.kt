/*
 * Holds a deadline fixed at construction on an injectable clock; each query throws on thread
 * interrupt or expiry, and otherwise returns the whole milliseconds left.
 */
package com.selvero.xyxpos.core.print.execute

import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

internal class PrinterWriteDeadline(timeoutMillis: Long, private val now: () -> Long = System::nanoTime) {
    private val deadlineNanos = now() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis)

    fun remainingMillis(): Int {
        if (Thread.currentThread().isInterrupted) {
            throw CancellationException("printer write interrupted")
        }
        val remainingNanos = deadlineNanos - now()
        if (remainingNanos <= 0L) {
            throw SocketTimeoutException("printer payload deadline exceeded")
        }
        // Truncation gives 0 when under a millisecond is left, so the floor of 1 keeps the result
        // positive.
        return TimeUnit.NANOSECONDS.toMillis(remainingNanos)
            .coerceIn(1L, Int.MAX_VALUE.toLong())
            .toInt()
    }
}
