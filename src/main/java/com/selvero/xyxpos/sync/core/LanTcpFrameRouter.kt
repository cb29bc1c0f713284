/*
 * Runs a non-blocking accept and read loop on one thread and splits each connection's input into
 * newline-terminated frames. Each frame goes to onFrame, and the connection's selector interest is
 * cleared while that frame is out. The completion callback may run on any thread, so its result is
 * queued and applied later on the loop thread. The loop thread writes any reply and then resumes
 * reading. Only the loop thread touches the Pending state, the pending map and partialBytes.
 */
package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.core.log.CoreLogger
import java.io.ByteArrayOutputStream
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.use

/**
 * maxPendingPerSource counts connections that share a remote host address. maxPartialBytes caps
 * unterminated bytes buffered across all connections together.
 */
internal class LanTcpFrameRouter(
    private val server: ServerSocketChannel,
    private val isActive: () -> Boolean,
    private val onAccepted: (Socket) -> Unit,
    private val onClosed: (Socket) -> Unit,
    private val onFrame: (
        source: String,
        frame: ByteArray,
        complete: (LanTcpFrameResult) -> Unit
    ) -> Unit,
    private val maxFrameBytes: Int,
    private val idleTimeoutMillis: Long,
    private val maxPending: Int = 128,
    private val maxPendingPerSource: Int = 64,
    private val maxMessagesPerConnection: Int = 4096,
    private val maxPartialBytes: Int = 8 * 1024 * 1024
) {
    private val selector = Selector.open()
    /**
     * Completion callbacks add here from any thread, and only the loop drains it.
     */
    private val completions = ConcurrentLinkedQueue<Completion>()
    /**
     * A connection is live only while its exact Pending is mapped here, so identity checks against
     * this map discard stale state.
     */
    private val pending = linkedMapOf<SocketChannel, Pending>()
    /**
     * Sum of every connection's bytes buffer: added in consume, subtracted on dispatch or close.
     */
    private var partialBytes = 0

    /**
     * A later select on the closed selector throws, so run exits through its finally block.
     */
    fun close() {
        selector.wakeup()
        selector.close()
    }

    /**
     * Blocks the calling thread until isActive turns false, the server closes, or an exception
     * escapes.
     */
    fun run() = selector.use {
        try {
            server.configureBlocking(false)
            server.register(selector, SelectionKey.OP_ACCEPT)
            // One buffer is reused for every read; consume receives a copy of the bytes.
            val readBuffer = ByteBuffer.allocate(4 * 1024)
            while (isActive() && server.isOpen) {
                drainCompletions()
                // selectNow applies waiting completions without blocking. Otherwise the 250 ms cap
                // keeps the idle sweep and the isActive check running.
                if (completions.isEmpty()) selector.select(250L) else selector.selectNow()
                val selected = selector.selectedKeys().iterator()
                while (selected.hasNext()) {
                    val key = selected.next()
                    selected.remove()
                    if (!key.isValid) continue
                    if (key.isAcceptable) {
                        acceptConnections()
                        continue
                    }
                    val state = key.attachment() as Pending
                    try {
                        // A pending reply is finished before any new read, so replies go out in
                        // frame order.
                        if (key.isWritable && state.response != null) {
                            writeResponse(state)
                        }
                        // isValid is checked again because writeResponse may have closed the
                        // connection.
                        if (key.isValid && key.isReadable && !state.processing && state.response == null) {
                            readBuffer.clear()
                            val read = state.channel.read(readBuffer)
                            when {
                                read > 0 -> {
                                    state.progressNanos = System.nanoTime()
                                    consume(state, readBuffer.array().copyOf(read))
                                }
                                read < 0 -> {
                                    state.eof = true
                                    // At end of stream, leftover bytes with no newline are still
                                    // sent as a final frame.
                                    if (state.bytes.size() > 0) dispatch(state) else closePending(state)
                                }
                            }
                        }
                    } catch (cause: Exception) {
                        // Failures here, including consume's limit checks, close only this
                        // connection.
                        closePending(state, cause)
                    }
                }
                drainCompletions()
                val now = System.nanoTime()
                // Connections waiting on onFrame are exempt from the idle timeout. The list is
                // built first because closePending removes entries from pending.
                pending.values
                    .filter { !it.processing && TimeUnit.NANOSECONDS.toMillis(now - it.progressNanos) >= idleTimeoutMillis }
                    .toList()
                    .forEach { closePending(it, SocketTimeoutException("LAN frame IO timed out")) }
            }
        } finally {
            pending.values.toList().forEach { closePending(it) }
            completions.clear()
        }
    }

    private fun acceptConnections() {
        // At most 32 connections are taken per event; any others make the key fire again.
        repeat(32) {
            val channel = server.accept() ?: return
            val state = Pending(channel)
            // Example: with 64 connections already open from one address, a 65th is closed here
            // without onAccepted or onClosed.
            if (pending.size >= maxPending || pending.values.count { it.source == state.source } >= maxPendingPerSource) {
                CoreLogger.w(TAG, "TCP 接收连接容量已满，拒绝未确认连接 source=${state.source} pending=${pending.size}")
                channel.close()
                return@repeat
            }
            // The entry is mapped before setup so that a failure goes through closePending, which
            // needs the entry and calls onClosed.
            pending[channel] = state
            try {
                channel.configureBlocking(false)
                onAccepted(channel.socket())
                channel.register(selector, SelectionKey.OP_READ, state)
            } catch (cause: Exception) {
                closePending(state, cause)
            }
        }
    }

    /**
     * Keeps the bytes through the first newline and saves the rest in tail. continueReading feeds
     * the tail back after the reply, so at most one frame per connection is in flight.
     */
    private fun consume(state: Pending, input: ByteArray) {
        val lineFeed = input.indexOf('\n'.code.toByte())
        // Example: input "ab\ncd" copies 3 bytes and leaves "cd" in tail.
        val copied = if (lineFeed >= 0) lineFeed + 1 else input.size
        state.bytes.write(input, 0, copied)
        partialBytes += copied
        state.tail = if (copied < input.size) {
            input.copyOfRange(copied, input.size)
        } else {
            ByteArray(0)
        }
        // The terminating newline does not count toward the frame limit.
        check(state.bytes.size() - (if (lineFeed >= 0) 1 else 0) <= maxFrameBytes) {
            "LAN message exceeds frame limit"
        }
        // Checked after this read's bytes are counted, so going over the limit fails this
        // connection through run's catch.
        check(partialBytes <= maxPartialBytes) {
            "LAN partial frame memory budget exhausted bytes=$partialBytes"
        }
        if (lineFeed >= 0) {
            dispatch(state)
        } else {
            state.channel.keyFor(selector).interestOps(SelectionKey.OP_READ)
        }
    }

    /**
     * frame keeps its newline unless it came from end of stream.
     */
    private fun dispatch(state: Pending) {
        if (!isActive()) {
            closePending(state)
            return
        }
        // Zero interest stops both read and write events until the completion is applied.
        state.channel.keyFor(selector).interestOps(0)
        val frame = state.bytes.toByteArray()
        partialBytes -= state.bytes.size()
        state.bytes = ByteArrayOutputStream()
        state.inFlight = frame
        state.processing = true
        state.frames += 1
        // Only the first call to complete counts. Calls made after shutdown are dropped.
        val completed = AtomicBoolean(false)
        onFrame(state.source, frame) { result ->
            if (
                completed.compareAndSet(false, true) &&
                isActive() &&
                selector.isOpen
            ) {
                completions.add(Completion(state, result))
                // Wakes a blocked select so the completion is applied at once.
                selector.wakeup()
            }
        }
    }

    private fun drainCompletions() {
        // At most 32 completions are applied per call; the rest wait for the next call.
        repeat(32) {
            val completion = completions.poll() ?: return
            val state = completion.state
            // Drops results for connections that have closed since their frame was dispatched.
            if (pending[state.channel] !== state) return@repeat
            try {
                state.processing = false
                state.progressNanos = System.nanoTime()
                state.closeAfterResponse =
                    completion.result.closeAfterResponse || state.frames >= maxMessagesPerConnection
                val result = completion.result.response
                check(result == null || result.size <= maxFrameBytes) {
                    "LAN response exceeds frame limit"
                }
                // An empty array counts as no reply, so reading resumes straight away.
                val response = result
                    ?.takeIf { it.isNotEmpty() }
                    ?.let(ByteBuffer::wrap)
                state.response = response
                if (state.response != null) {
                    writeResponse(state)
                } else {
                    continueReading(state)
                }
            } catch (cause: Exception) {
                closePending(state, cause)
            }
        }
    }

    /**
     * A partial write switches interest to OP_WRITE, and run finishes the write later. Only a
     * fully sent reply moves on to continueReading.
     */
    private fun writeResponse(state: Pending) {
        val response = checkNotNull(state.response)
        if (state.channel.write(response) > 0) state.progressNanos = System.nanoTime()
        if (response.hasRemaining()) {
            state.channel.keyFor(selector).interestOps(SelectionKey.OP_WRITE)
        } else {
            state.response = null
            continueReading(state)
        }
    }

    /**
     * Processes the saved tail before reading again, which may dispatch the next frame without any
     * socket read.
     */
    private fun continueReading(state: Pending) {
        if (state.closeAfterResponse || (state.eof && state.tail.isEmpty())) {
            closePending(state)
            return
        }
        state.inFlight = null
        val tail = state.tail
        state.tail = ByteArray(0)
        if (tail.isNotEmpty()) {
            consume(state, tail)
        } else {
            state.channel.keyFor(selector).interestOps(SelectionKey.OP_READ)
        }
    }

    /**
     * The identity check makes repeat calls return early, so the counter update and onClosed
     * happen once per connection.
     */
    private fun closePending(state: Pending, failure: Exception? = null) {
        if (pending.remove(state.channel) !== state) return
        partialBytes -= state.bytes.size()
        if (failure != null) {
            CoreLogger.e(
                TAG,
                "TCP 帧处理失败 source=${state.source} frames=${state.frames} " +
                    "inFlight=${state.inFlight?.toString(Charsets.UTF_8).orEmpty()} " +
                    "partial=${state.bytes.toString(Charsets.UTF_8.name())} " +
                    "tail=${state.tail.toString(Charsets.UTF_8)} " +
                    "response=${state.response?.array()?.toString(Charsets.UTF_8).orEmpty()}",
                failure
            )
        }
        // The socket is taken before close so that onClosed, called in finally, gets it even if
        // close throws.
        val socket = state.channel.socket()
        try {
            state.channel.close()
        } catch (cause: Exception) {
            CoreLogger.e(TAG, "TCP 连接关闭失败 source=${state.source}", cause)
        } finally {
            onClosed(socket)
        }
    }

    private class Pending(val channel: SocketChannel) {
        /**
         * Key for the per-source limit; empty when there is no remote address.
         */
        val source: String = channel.socket().inetAddress?.hostAddress.orEmpty()
        var bytes = ByteArrayOutputStream()
        var tail = ByteArray(0)
        var progressNanos = System.nanoTime()
        var eof = false
        var processing = false
        var response: ByteBuffer? = null
        /**
         * Used only by the failure log.
         */
        var inFlight: ByteArray? = null
        var frames = 0
        var closeAfterResponse = false
    }

    private class Completion(val state: Pending, val result: LanTcpFrameResult)

    private companion object {
        const val TAG = "LanSyncTransport"
    }
}
