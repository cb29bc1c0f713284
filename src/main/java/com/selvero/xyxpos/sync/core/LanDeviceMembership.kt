/*
 * Sends a device-list-changed notice to one LAN peer and reports whether the peer accepted it.
 * send checks the message with validate and against the target's profile, then arms a 6000 ms
 * deadline on a shared daemon scheduler that can close the socket from another thread.
 * validateCurrent re-checks interruption, the deadline and the caller's scope between steps. The
 * finally block cancels the deadline and closes the socket.
 */
package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.sync.message.BusinessMessageCodec
import com.selvero.xyxpos.sync.model.SyncDeviceLocation
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncPayloadType
import com.selvero.xyxpos.sync.model.SyncPeer
import org.json.JSONObject
import java.io.InterruptedIOException
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

object LanDeviceMembership {
    const val PREFIX = "pos_device_directory_v1:"

    fun send(
        target: SyncPeer,
        message: SyncMessage,
        locations: List<SyncDeviceLocation> = listOf(target.location),
        validateScope: () -> Unit = {},
        onConnected: (String) -> Unit = {},
    ): Boolean {
        // Throws IllegalArgumentException before any socket is opened if the message is not a
        // valid membership notice, or if it is addressed to a different shop, environment or sn
        // than target.
        validate(message)
        require(
            target.profile.shopId == message.shopId &&
                target.profile.environment == message.environment &&
                target.profile.sn == message.toSn
        )
        // Holds the socket once the connector hands it over, so the deadline task can close it and
        // unblock a pending write or read.
        val connection = AtomicReference<Socket?>()
        val expired = AtomicBoolean(false)
        // Once the overall deadline passes, mark the attempt expired and close the socket in use.
        val deadlineTask = deadlines.schedule({
            expired.set(true)
            connection.get()?.runCatching { close() }
        }, 6000L, TimeUnit.MILLISECONDS)
        try {
            // The 3000 ms values limit single steps, while the 6000 ms deadline caps the whole
            // attempt.
            return LanAddressConnector.connect(
                locations = locations,
                timeoutMillis = 3000,
                validate = { validateCurrent(expired, validateScope) },
                onSocket = { connection.set(it) },
                context = "local=${message.fromSn} target=${message.toSn} shopId=${message.shopId}",
            ).use { socket ->
                socket.soTimeout = 3000
                val writer = socket.getOutputStream().bufferedWriter()
                validateCurrent(expired, validateScope)
                writer.write(PREFIX + LanMessageCodec.encodeSyncMessage(message))
                writer.newLine()
                writer.flush()
                // A reply byte of 1 means accepted. Any other byte, or end of stream (-1), gives
                // false. No byte within 3000 ms throws SocketTimeoutException.
                val accepted = socket.getInputStream().read() == 1
                // Checked again after the read, so a reply that arrives after the deadline or
                // after a scope change throws instead of being reported.
                validateCurrent(expired, validateScope)
                if (accepted) onConnected(socket.inetAddress.hostAddress ?: "")
                accepted
            }
        } finally {
            // Clearing the reference means a deadline task that fires late finds no socket to
            // close.
            deadlineTask.cancel(false)
            connection.getAndSet(null)?.runCatching { close() }
        }
    }

    /**
     * The notice must be a DATA payload whose business message is DEVICE_LIST_CHANGED, whose
     * source and shop match the envelope, and whose body names the sender's sn, a non-blank
     * deviceType and channelType LAN. A missing JSON key throws JSONException.
     */
    fun validate(message: SyncMessage) {
        require(message.payload.type == SyncPayloadType.DATA)
        val business = BusinessMessageCodec.decode(message.payload.body, message.shopId)
        require(business.type == BusinessMessageType.DEVICE_LIST_CHANGED)
        require(business.sourceSn == message.fromSn && business.shopId == message.shopId)
        val body = JSONObject(business.body)
        require(body.getString("sn") == message.fromSn)
        require(body.getString("deviceType").isNotBlank())
        require(body.getString("channelType") == "LAN")
    }

    /**
     * One daemon thread serves every send, so pending deadlines do not keep the process alive.
     */
    private val deadlines = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "membership-deadline").apply { isDaemon = true }
    }

    /**
     * Interruption is reported before expiry, and the caller's scope check runs last.
     */
    private fun validateCurrent(expired: AtomicBoolean, validateScope: () -> Unit) {
        if (Thread.currentThread().isInterrupted) throw InterruptedIOException("成员通知已取消")
        if (expired.get()) throw SocketTimeoutException("成员通知截止时间已到")
        validateScope()
    }
}
