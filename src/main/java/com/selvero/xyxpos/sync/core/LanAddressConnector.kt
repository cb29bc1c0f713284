/*
 * Opens a TCP socket to the first reachable address in a list, all within one overall deadline.
 * Candidates are deduplicated by address and port and tried in order, and each attempt gets a
 * share of the time still left. `validate` runs before each attempt and again after each
 * successful connect, so the caller can abort. `onSocket` sees each new socket before it connects.
 * Ordinary I/O failures move on to the next candidate and carry the earlier error as suppressed. A
 * timeout on the deadline, a failure on the last candidate, or any other throwable ends the call.
 */
package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.model.SyncDeviceLocation
import java.io.IOException
import java.io.InterruptedIOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

internal object LanAddressConnector {
    @Throws(IOException::class)
    fun connect(
        locations: List<SyncDeviceLocation>,
        timeoutMillis: Int,
        validate: () -> Unit = {},
        onSocket: (Socket) -> Unit = {},
        context: String = ""
    ): Socket {
        // An empty list or a non-positive timeout fails with IllegalArgumentException before any
        // socket is created.
        require(timeoutMillis > 0 && locations.isNotEmpty())

        val candidates = locations.distinctBy { it.address to it.port }
        val deadline = System.nanoTime() + timeoutMillis * 1_000_000L
        var lastError: IOException? = null

        candidates.forEachIndexed { index, location ->
            validate()
            val remaining = ((deadline - System.nanoTime()) / 1_000_000L).toInt()
            if (remaining <= 0) {
                throw SocketTimeoutException("LAN connect budget exhausted").also { error ->
                    lastError?.let(error::addSuppressed)
                }
            }

            // With 3000 ms left and three candidates remaining, the attempt gets 1000. With two
            // remaining it gets 2250 (3/4). The last candidate gets everything. The floor of 1
            // matters because `Socket.connect` treats 0 as an infinite timeout.
            val attemptsRemaining = candidates.size - index
            val attemptBudget = when (attemptsRemaining) {
                1 -> remaining
                2 -> remaining * 3 / 4
                else -> remaining / attemptsRemaining
            }.coerceAtLeast(1)

            val socket = Socket()
            try {
                onSocket(socket)
                // A missing port makes `requireNotNull` throw IllegalArgumentException, which is
                // not an IOException, so it ends the whole call instead of moving on to the next
                // candidate.
                socket.connect(
                    InetSocketAddress(location.address, requireNotNull(location.port)),
                    attemptBudget
                )
                validate()
                lastError?.let { previous ->
                    CoreLogger.w(
                        TAG,
                        "备用地址建连成功 $context address=${location.address} port=${location.port} " +
                            "candidates=$candidates\n${previous.stackTraceToString()}"
                    )
                }
                return socket
            } catch (error: Throwable) {
                // The socket is closed on every failure, including when `validate` rejects a
                // socket that has already connected.
                runCatching { socket.close() }
                // SocketTimeoutException is a subclass of InterruptedIOException, so it is
                // exempted explicitly. Timeouts fall through to the next candidate, while real
                // interruptions and non-I/O errors propagate at once.
                if (error !is IOException || (error is InterruptedIOException && error !is SocketTimeoutException)) {
                    throw error
                }
                lastError?.let(error::addSuppressed)
                if (index == candidates.lastIndex) throw error
                lastError = error
            }
        }
        // Not reached in practice, because the loop either returns a socket or throws on the last
        // candidate.
        error("LAN connection candidates exhausted")
    }

    private const val TAG = "LanAddressConnector"
}
