/*
 * Queues UDP discovery probe targets, one per host address and in insertion order, and sends them
 * in small batches when a caller's wait loop allows. Callers use wantsWrite and waitMillis to
 * decide when to wake, then call drain, which sends up to eight probes and removes each one that
 * is sent or fails. Success is reported through the probe's own onSent, and failure through the
 * shared failed callback. A send that writes zero bytes moves the probe to the back and sets a 10
 * ms retry deadline that blocks further writes until it passes. The pending map and retry time are
 * read and changed without any lock.
 */
package com.selvero.xyxpos.sync.core

import java.io.InterruptedIOException
import java.net.InetAddress
import kotlin.math.min

internal class LanDiscoveryProbeQueue(
    private val packetBytes: Int,
    private val nowMillis: () -> Long,
    private val remainingMillis: () -> Long,
    private val send: (InetAddress) -> Int,
    private val failed: (InetAddress, Exception) -> Unit,
) {
    /**
     * Keyed by host address, or an empty string when that is null; insertion order lets drain
     * always take the oldest entry, and removing then re-putting a key moves it to the end.
     */
    private val pending = linkedMapOf<String, Probe>()
    /**
     * Earliest time writes may resume; starting at 0 lets the first drain write at once.
     */
    private var retryAtMillis = 0L

    fun enqueue(
        targets: List<InetAddress>,
        onSent: (InetAddress) -> Unit = {},
    ) {
        targets.forEach { target ->
            val key = target.hostAddress.orEmpty()
            // An address already queued keeps its first onSent, so duplicates within or across
            // calls are ignored.
            if (pending[key] == null) {
                pending[key] = Probe(target, onSent)
            }
        }
    }

    fun pendingTargets(): List<InetAddress> {
        return pending.values.map { it.target }
    }

    fun retainTargets(
        keep: (InetAddress) -> Boolean,
    ): List<InetAddress> {
        // Collected first and removed afterwards, so the map is not changed while its values are
        // being iterated.
        val removed = pending.values.filterNot { keep(it.target) }
        removed.map { it.target }.forEach { pending.remove(it.hostAddress.orEmpty()) }
        return removed.map { it.target }
    }

    fun wantsWrite(): Boolean {
        return pending.isNotEmpty() && nowMillis() >= retryAtMillis
    }

    fun waitMillis(maximum: Int): Int {
        return when {
            pending.isEmpty() -> maximum
            // Once writable, the caller's full maximum is returned, since drain should run on the
            // next wake anyway.
            wantsWrite() -> maximum
            else -> min(
                maximum.toLong(),
                (retryAtMillis - nowMillis()).coerceAtLeast(1)
            ).toInt()
        }
    }

    @Throws(InterruptedIOException::class)
    fun drain(): Int {
        var sent = 0
        // Interruption is reported even when nothing is queued.
        if (Thread.currentThread().isInterrupted) {
            throw InterruptedIOException("局域网发现已取消")
        }
        if (!wantsWrite()) return sent
        repeat(MAX_SENDS_PER_WAKE) {
            if (Thread.currentThread().isInterrupted) {
                throw InterruptedIOException("局域网发现已取消")
            }
            // Only an exact zero ends the batch early.
            if (remainingMillis() == 0L) return sent
            val entry = pending.entries.firstOrNull() ?: return sent
            val probe = entry.value
            // A partial length makes require throw, which the catch below treats like any other
            // send failure.
            val count = try {
                send(probe.target).also { count ->
                    require(count == 0 || count == packetBytes) {
                        "UDP数据报发送长度异常 expected=$packetBytes actual=$count"
                    }
                }
            } catch (error: Exception) {
                // Interruption is rethrown, so the probe stays queued instead of being reported as
                // failed.
                if (error is InterruptedIOException) throw error
                pending.remove(entry.key)
                failed(probe.target, error)
                // Skips to the next iteration; a failed probe still uses one of the eight sends.
                return@repeat
            }
            if (count == 0) {
                // Nothing was written: move the probe to the back and retry shortly.
                pending.remove(entry.key)
                pending[entry.key] = probe
                retryAtMillis = nowMillis() + SEND_RETRY_MILLIS
                return sent
            }
            // The entry is removed before onSent runs, so a callback that enqueues the same
            // address adds it again at the back.
            pending.remove(entry.key)
            sent++
            probe.onSent(probe.target)
        }
        return sent
    }

    private class Probe(
        val target: InetAddress,
        val onSent: (InetAddress) -> Unit,
    )

    private companion object {
        const val MAX_SENDS_PER_WAKE = 8
        const val SEND_RETRY_MILLIS = 10L
    }
}
