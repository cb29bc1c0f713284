/*
 * Answers UDP discovery datagrams on the configured broadcast port with a description of the local
 * device. open records the local profile and location and, only when not already running, binds a
 * non-blocking channel, registers it with a selector and starts listen on a single-thread
 * executor. listen decodes each datagram, skips the device's own sn and incompatible shops, and
 * replies to the sender advertising the TCP port with businessReady false. close stops the loop
 * and tears down selector, socket, channel and executor as separate named steps. The running flag
 * is checked under socketIoLock before each receive and send, and the same lock guards closing the
 * socket and channel, so I/O and closing never overlap.
 */
package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.core.data.sync.runIndependentSyncSteps
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.model.LanSyncConfig
import com.selvero.xyxpos.sync.model.SyncDeviceLocation
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.model.isDiscoveryShopCompatible
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class LanDiscoveryResponder(
    private val config: LanSyncConfig,
) {
    /**
     * compareAndSet on this flag in open means only the caller that flips it from false starts a
     * listener.
     */
    private val running = AtomicBoolean(false)
    /**
     * Volatile and replaceable because close shuts the executor down and a later open creates a
     * new one.
     */
    @Volatile private var executor = Executors.newSingleThreadExecutor()
    private val discoveryDecodeFailureLog = DiscoveryDecodeFailureLog({
        CoreLogger.w(DISCOVERY_TRACE_TAG, it)
    })
    /**
     * These fields hold the current open's resources; close clears each one only if it is still
     * the instance it captured.
     */
    private var channel: DatagramChannel? = null
    private var selector: Selector? = null
    private var socket: DatagramSocket? = null
    private val socketIoLock = Any()
    /**
     * Written on caller threads and read on the listener thread; when they are null, listen drops
     * incoming packets.
     */
    @Volatile private var localProfile: SyncDeviceProfile? = null
    @Volatile private var localLocation: SyncDeviceLocation? = null

    fun open(
        localProfile: SyncDeviceProfile,
        localLocation: SyncDeviceLocation,
    ): Boolean {
        // Set before the running check, so a repeat open while running only updates what later
        // replies advertise, and still returns true.
        this.localProfile = localProfile
        this.localLocation = localLocation
        if (!running.compareAndSet(false, true)) return true
        try {
            // The field is assigned at once through also, so the close in the catch can release
            // the channel if a later step fails; the selector is handled the same way.
            val openedChannel = DatagramChannel.open().also { channel = it }
            openedChannel.configureBlocking(false)
            val openedSocket = openedChannel.socket()
            // Both options are set before bind, because the address-reuse option must be set
            // before binding to take effect.
            openedSocket.reuseAddress = true
            openedSocket.broadcast = true
            openedSocket.bind(InetSocketAddress(config.broadcastPort))
            socket = openedSocket
            val openedSelector = Selector.open().also { selector = it }
            openedChannel.register(openedSelector, SelectionKey.OP_READ)
            // Local copies are passed to listen so the loop keeps using this open's instances even
            // after the fields are cleared or replaced.
            val readChannel = openedChannel
            val readSelector = openedSelector
            // An executor left shut down by an earlier close is replaced before the listener is
            // submitted.
            if (executor.isShutdown) executor = Executors.newSingleThreadExecutor()
            executor.execute { listen(readChannel, readSelector) }
            CoreLogger.i(
                DISCOVERY_TRACE_TAG,
                "standalone_listener_open sn=${localProfile.sn} shop=${localProfile.shopId} " +
                    "isHost=${localProfile.isHost} type=${localProfile.deviceType} " +
                    "address=${localLocation.address}:${config.tcpPort} broadcastPort=${config.broadcastPort}",
            )
            return true
        } catch (error: Throwable) {
            // Reset first, so close and any listener that already started both see the responder
            // as stopped.
            running.set(false)
            try {
                close()
            } catch (closeError: Throwable) {
                // Close errors are attached to the original error unless they are the same object,
                // because Throwable.addSuppressed rejects self-suppression.
                if (closeError !== error) error.addSuppressed(closeError)
            }
            CoreLogger.e(
                "LanDiscoveryResponder",
                "open standalone UDP discovery responder failed " +
                    "profile=$localProfile location=$localLocation config=$config",
                error,
            )
            return false
        }
    }

    fun close() {
        // Set first, so the running checks in listen stop further receives and sends before
        // resources close.
        running.set(false)
        // Built before localProfile is cleared, so step-failure logs still show the sn.
        val diagnostic = "sn=${localProfile?.sn} broadcastPort=${config.broadcastPort}"
        val closingSocket = socket
        val closingChannel = channel
        val closingSelector = selector
        localProfile = null
        localLocation = null
        // Steps run in the listed order, and the handler below logs any step failure with its
        // name.
        runIndependentSyncSteps(
            listOf(
                "selector" to {
                    // wakeup releases a select blocked in listen before the selector is closed.
                    closingSelector?.wakeup()
                    closingSelector?.close()
                    // The field is cleared only if a newer open has not already replaced it.
                    if (selector === closingSelector) selector = null
                },
                "socket" to {
                    // Taking the lock waits for any receive or send that is in progress on the
                    // listener thread.
                    synchronized(socketIoLock) {
                        closingSocket?.close()
                        if (socket === closingSocket) socket = null
                    }
                },
                "channel" to {
                    synchronized(socketIoLock) {
                        closingChannel?.close()
                        if (channel === closingChannel) channel = null
                    }
                },
                "executor" to { executor.shutdownNow() },
            ),
        ) { name, error ->
            CoreLogger.e(
                DISCOVERY_TRACE_TAG,
                "standalone_listener_close failed step=$name $diagnostic",
                error,
            )
        }
        CoreLogger.i(DISCOVERY_TRACE_TAG, "standalone_listener_close")
    }

    private fun listen(activeChannel: DatagramChannel, activeSelector: Selector) {
        while (running.get()) {
            try {
                // Blocks until a datagram is readable or close calls wakeup; running is checked
                // again right after.
                activeSelector.select()
                if (!running.get()) break
                // The selector never empties its selected-key set itself, so it is cleared here by
                // hand.
                activeSelector.selectedKeys().clear()
                // A new 4096-byte buffer is used for each datagram; receive drops any bytes that
                // do not fit.
                val buffer = ByteBuffer.allocate(MAX_PACKET_BYTES)
                val address = synchronized(socketIoLock) {
                    if (!running.get()) return@synchronized null
                    // Null comes back when no datagram is waiting on the non-blocking channel or
                    // when running is already false; either way the loop returns to select.
                    activeChannel.receive(buffer) as? InetSocketAddress
                } ?: continue
                // After receive, buffer.position() equals the number of bytes received.
                val packet = DatagramPacket(buffer.array(), buffer.position(), address)
                val payload = String(packet.data, 0, packet.length, Charsets.UTF_8)
                val currentProfile = localProfile ?: continue
                val currentLocation = localLocation ?: continue
                // Decoding depends on the local shop id and environment; thrown errors go to the
                // rejection log, and a null result with no error is dropped without logging.
                val requestResult = runCatching {
                    LanMessageCodec.decodeObservedDiscovery(
                        payload,
                        currentProfile.shopId,
                        currentProfile.environment,
                    )
                }
                val request = requestResult.getOrNull()
                if (request == null) {
                    requestResult.exceptionOrNull()?.let { error ->
                        discoveryDecodeFailureLog.rejected(
                            packet.address.hostAddress.orEmpty(),
                            packet.port,
                            payload,
                            error,
                        )
                    }
                    continue
                }
                CoreLogger.d(
                    DISCOVERY_TRACE_TAG,
                    "standalone_listener_request fromSn=${request.sn} remoteShop=${request.shopId} " +
                        "packetFrom=${packet.address.hostAddress}:${packet.port} " +
                        "local=${currentProfile.sn}/${currentProfile.isHost}/${currentProfile.deviceType} " +
                        "localShop=${currentProfile.shopId}",
                )
                // Ignores the device's own broadcasts.
                if (request.sn == currentProfile.sn) continue
                if (!isDiscoveryShopCompatible(currentProfile.shopId, request.shopId)) {
                    CoreLogger.d(
                        DISCOVERY_TRACE_TAG,
                        "standalone_listener_drop reason=shop_mismatch sn=${request.sn} " +
                            "remoteShop=${request.shopId} localShop=${currentProfile.shopId}",
                    )
                    continue
                }
                // Copies are sent with businessReady set to false and the port replaced by the TCP
                // port; the stored profile and location are unchanged.
                val responseBody = LanMessageCodec.encodeDiscoveryResponse(
                    SyncPeer(
                        currentProfile.copy(businessReady = false),
                        currentLocation.copy(port = config.tcpPort),
                    ),
                )
                // Null here means running turned false before the send, which ends the loop.
                val sent = synchronized(socketIoLock) {
                    if (!running.get()) return@synchronized null
                    activeChannel.send(ByteBuffer.wrap(responseBody), address)
                }
                if (sent != null) {
                    // A short send makes check throw; the catch below logs it and the loop
                    // continues, since the channel and selector are still open.
                    check(sent == responseBody.size) {
                        "独立发现响应未完整发送 address=$address body=${String(responseBody, Charsets.UTF_8)}"
                    }
                    CoreLogger.i(
                        DISCOVERY_TRACE_TAG,
                        "standalone_listener_response toSn=${request.sn} " +
                            "target=${packet.address.hostAddress}:${packet.port} local=${currentProfile.sn}",
                    )
                } else {
                    break
                }
            } catch (error: Throwable) {
                // Errors that arrive after shutdown has begun end the loop without logging.
                if (!running.get()) break
                CoreLogger.e("LanDiscoveryResponder", "handle standalone UDP discovery request failed", error)
                // Socket errors or a closed channel or selector end the loop; any other error is
                // logged and the loop waits for the next datagram.
                if (error is SocketException || !activeChannel.isOpen || !activeSelector.isOpen) break
            }
        }
    }

    private companion object {
        const val TAG = "LanDiscoveryResponder"
        const val DISCOVERY_TRACE_TAG = "DeviceDiscoveryTrace"
        /**
         * Receive buffer size; any larger datagram arrives cut off at this length.
         */
        const val MAX_PACKET_BYTES = 4096
    }
}
