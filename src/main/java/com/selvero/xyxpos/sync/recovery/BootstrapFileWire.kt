/*
 * Moves one file over a TCP socket between two peers. serve waits up to 60 seconds for a
 * connection, checks the peer address and a secret sent with writeUTF, then writes the file length
 * as a long followed by the file bytes. receive connects, sends the secret, requires the announced
 * length to equal the expected size, copies exactly that many bytes and then compares a SHA-256
 * hex digest. Both sides run socket work inside withValidatedSocket and also call validate between
 * 64 KiB chunks. receive deletes the destination on any failure.
 */
package com.selvero.xyxpos.sync.recovery

import com.selvero.xyxpos.sync.core.LanAddressConnector
import com.selvero.xyxpos.sync.model.SyncDeviceLocation
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.text.Charsets
import kotlin.text.toHexString

internal object BootstrapFileWire {
    /**
     * 512 MiB, 536,870,912 bytes; receive rejects an expected size outside 1..MAX_BYTES before
     * connecting.
     */
    const val MAX_BYTES = 512L * 1024L * 1024L

    /**
     * Hashes the file in 64 KiB chunks and returns the digest as lowercase hex, the form that
     * receive's sha256 argument must match.
     */
    @Throws(FileNotFoundException::class)
    fun digest(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().toHexString()
    }

    // Re-checks validate every second while the block runs; on failure the socket is closed
    // so blocking I/O aborts, and the revocation cause is rethrown instead of the I/O error.
    private fun <T> Socket.withValidatedSocket(validate: () -> Unit, block: () -> T): T {
        val revoked = AtomicReference<Throwable>()
        val timer = Timer("bootstrap-file-origin", true)
        timer.schedule(object : TimerTask() {
            override fun run() {
                try {
                    validate()
                } catch (e: Exception) {
                    // compareAndSet keeps only the first recorded failure; cancel then stops this
                    // task from running again.
                    revoked.compareAndSet(null, e)
                    runCatching { this@withValidatedSocket.close() }
                        .exceptionOrNull()
                        ?.let { e.addSuppressed(it) }
                    cancel()
                }
            }
        }, 1_000L, 1_000L)
        try {
            validate()
            return block()
        } catch (error: Throwable) {
            val revocation = revoked.get()
            if (revocation != null && revocation !== error) {
                revocation.addSuppressed(error)
                throw revocation
            }
            throw error
        } finally {
            // Stops the timer whether the block returns or throws, so validate is not polled after
            // the work ends.
            timer.cancel()
        }
    }

    fun serve(
        server: ServerSocket,
        file: File,
        secret: String,
        peerAddress: String,
        acceptsPeerAddress: (String) -> Boolean = { it == peerAddress },
        validate: () -> Unit,
    ) {
        // This 60-second deadline bounds only the wait for accept; the accepted session gets its
        // own five-minute budget.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60)
        server.serveAcceptCurrent(validate, deadline).use { socket ->
            val sessionDeadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(5)
            // The timer check also fails five minutes after accept, so a transfer that is still
            // moving is cut off at that point.
            socket.withValidatedSocket({
                validate()
                check(System.nanoTime() < sessionDeadline)
            }, {
                socket.soTimeout = 60_000
                val peer = socket.inetAddress.hostAddress ?: ""
                require(acceptsPeerAddress(peer)) { "快照文件请求地址不匹配" }
                // readUTF reads a two-byte length and then modified UTF-8, matching writeUTF on
                // the receive side.
                val actual = DataInputStream(socket.getInputStream().buffered()).readUTF()
                require(
                    MessageDigest.isEqual(
                        actual.toByteArray(Charsets.UTF_8),
                        secret.toByteArray(Charsets.UTF_8),
                    ),
                ) { "快照会话校验失败" }
                validate()
                val output = DataOutputStream(socket.getOutputStream().buffered(64 * 1024))
                // The eight-byte length prefix is what receive checks with readLong before it
                // reads any file bytes.
                output.writeLong(file.length())
                file.inputStream().buffered().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // Checking before each read lets a revocation stop the copy at the next 64
                        // KiB chunk instead of waiting for the timer tick.
                        validate()
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                    }
                }
                // The stream buffers up to 64 KiB and is never closed, so without this flush the
                // last partial chunk would be lost when use closes the socket.
                output.flush()
            })
        }
    }

    /**
     * Accepts in slices of at most one second so validate runs between attempts. With 2,500 ms
     * left the timeout is 1,000 ms; with 300 ms left it is 300. With 0.4 ms left, toMillis gives
     * 0, which is raised to 1 because a timeout of 0 would block with no limit.
     */
    private fun ServerSocket.serveAcceptCurrent(
        validate: () -> Unit,
        deadlineNanos: Long,
    ): Socket {
        while (true) {
            validate()
            val remainingNanos = deadlineNanos - System.nanoTime()
            if (remainingNanos <= 0) throw SocketTimeoutException()
            soTimeout = minOf(
                1_000L,
                TimeUnit.NANOSECONDS.toMillis(remainingNanos).coerceAtLeast(1L),
            ).toInt()
            try {
                return accept()
            } catch (timeout: SocketTimeoutException) {
                // A slice timeout before the deadline only starts another loop pass.
                if (System.nanoTime() >= deadlineNanos) throw timeout
            }
        }
    }

    @Throws(IOException::class)
    fun receive(
        host: String,
        port: Int,
        secret: String,
        bytes: Long,
        sha256: String,
        destination: File,
        validate: () -> Unit,
        progress: (Long, Long) -> Unit,
        onFileInbound: () -> Unit = {},
        sourceAddresses: List<String> = listOf(host),
    ) {
        require(bytes in 1..MAX_BYTES)
        require(port in 1..65535)
        require(sha256.matches(Regex("[0-9a-f]{64}")))
        // Any failure here, including a wrong length, an early end of stream or a digest mismatch,
        // deletes the partial or bad destination and is rethrown.
        try {
            LanAddressConnector.connect(
                locations = sourceAddresses.map { SyncDeviceLocation(it, "lan", port) },
                timeoutMillis = 10_000,
                validate = validate,
                context = "file=${destination.name} bytes=$bytes",
            ).use { connectedSocket ->
                connectedSocket.withValidatedSocket(validate, {
                    connectedSocket.soTimeout = 60_000
                    val output = DataOutputStream(connectedSocket.getOutputStream())
                    output.writeUTF(secret)
                    output.flush()
                    val input = DataInputStream(connectedSocket.getInputStream().buffered(64 * 1024))
                    require(input.readLong() == bytes) { "快照文件长度不一致" }
                    destination.outputStream().buffered(64 * 1024).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var received = 0L
                        while (received < bytes) {
                            validate()
                            // Never asks for more than what remains. For bytes = 100,000 the reads
                            // request 65,536 and then 34,464, so no bytes beyond the announced
                            // length are consumed.
                            val requested = minOf(buffer.size.toLong(), bytes - received).toInt()
                            val count = input.read(buffer, 0, requested)
                            // read returns -1 at end of stream, so a sender that closes early
                            // fails here.
                            check(count > 0) { "快照文件提前断开 received=$received expected=$bytes" }
                            onFileInbound()
                            output.write(buffer, 0, count)
                            received += count
                            progress(received, bytes)
                        }
                    }
                })
            }
            // The digest is computed after the socket is closed, with one last validate so a
            // revocation that came at the end still fails.
            validate()
            check(digest(destination) == sha256) { "快照文件摘要不一致" }
        } catch (error: Throwable) {
            destination.delete()
            throw error
        }
    }
}
