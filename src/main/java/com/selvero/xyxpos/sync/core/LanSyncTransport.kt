/*
 * Runs a LAN sync transport with three parts: a TCP listener that accepts newline-framed messages
 * and hands them to receive dispatchers, a UDP listener that answers discovery broadcasts, and an
 * outbound TCP sender with a deadline and connect retries across candidate addresses. open binds
 * both listeners under a new generation number. Every loop, frame handler and send captures that
 * number and stops acting once close or a later open changes it. recoverListeners rebuilds a dead
 * listener under the current generation. Local identity and callbacks sit in fields that are read
 * again for each frame or packet, and close tears everything down in independent steps.
 */
package com.selvero.xyxpos.sync.core

import android.os.Process
import com.selvero.xyxpos.core.data.sync.runIndependentSyncSteps
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.metrics.LanLinkHealthMetrics
import com.selvero.xyxpos.sync.model.LanSyncConfig
import com.selvero.xyxpos.sync.model.SyncDeviceLocation
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncPayloadType
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.model.isDiscoveryShopCompatible
import java.io.BufferedWriter
import java.io.IOException
import java.io.InterruptedIOException
import java.io.OutputStreamWriter
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.ServerSocketChannel
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Instances can be reopened: close shuts the executors and dispatchers down, and the next open
 * recreates them through prepareExecutorsForOpen before it binds new sockets.
 */
class LanSyncTransport(private val config: LanSyncConfig) : SyncTransport {

    /**
     * Set by open and updateLocalDevice and cleared by close. Readers copy it into a local first,
     * and most handlers return early or skip the packet when it is null.
     */
    @Volatile private var localProfile: SyncDeviceProfile? = null
    @Volatile private var localLocation: SyncDeviceLocation? = null
    /**
     * Obtained from a ServerSocketChannel so that startTcpAcceptLoop can give its channel to the
     * frame router. It is replaced in place by recoverListeners.
     */
    @Volatile private var tcpServerSocket: ServerSocket? = null
    @Volatile private var tcpFrameRouter: LanTcpFrameRouter? = null
    /**
     * Paired with udpSelector. isCurrentListener compares both by identity against the loop's own
     * channel and selector, so a loop whose socket was replaced exits even when the generation is
     * unchanged.
     */
    @Volatile private var udpSocket: DatagramSocket? = null
    @Volatile private var udpSelector: Selector? = null
    /**
     * True from open until close. The failure path in open resets it before calling close.
     */
    private val running = AtomicBoolean(false)
    // 监听循环是否仍在运行; 循环退出时复位, 供 isOpen / recoverListeners 判断.
    private val tcpAcceptLoopAlive = AtomicBoolean(false)
    private val udpDiscoveryLoopAlive = AtomicBoolean(false)
    /**
     * Not final, because close calls shutdownNow and prepareExecutorsForOpen later swaps in a
     * fresh executor when the old one is shut down.
     */
    private var tcpAcceptExecutor: ExecutorService = newSingleThreadExecutor("lan-accept")
    private var udpDiscoveryExecutor: ExecutorService = newSingleThreadExecutor("lan-discovery")
    /**
     * receiverForFrame picks one of these three dispatchers per frame: presence-prefixed frames go
     * to the presence dispatcher, HEARTBEAT and ACK messages go to the control dispatcher, and
     * everything else goes here.
     */
    private var tcpReceiveDispatcher: LanReceiveDispatcher = newTcpReceiveDispatcher()
    private var tcpPresenceDispatcher: LanReceiveDispatcher = newTcpReceiveDispatcher()
    private var tcpControlDispatcher: LanReceiveDispatcher = newTcpReceiveDispatcher()
    /**
     * A single thread that fires the per-send deadline tasks scheduled in sendSequenceToLocations.
     * Each send cancels its task when it finishes.
     */
    private var sendDeadlineExecutor: ScheduledThreadPoolExecutor = newSendDeadlineExecutor()
    // close 时逐个关闭仍在使用的收发 socket, 让阻塞的 IO 立即失败退出.
    private val activeSendSockets: MutableSet<Socket> = Collections.newSetFromMap(ConcurrentHashMap())
    private val activeReceiveSockets: MutableSet<Socket> = Collections.newSetFromMap(ConcurrentHashMap())

    /**
     * Only directory frames use this receiver. close does not clear it, unlike messageReceiver and
     * peerDiscoveredReceiver, so it survives a close and reopen.
     */
    @Volatile private var membershipReceiver: ((SyncMessage, String) -> Unit)? = null
    @Volatile private var messageReceiver: ((SyncMessage) -> Unit)? = null
    /**
     * Keyed by the remote and local environment and shop pair. record returns null while it is
     * suppressing, or a permit whose suppressedCount is written into the warning.
     */
    private val shopMismatchLogLimiter = SyncLogRateLimiter(
        intervalMillis = SHOP_MISMATCH_LOG_INTERVAL_MILLIS
    )
    /**
     * Collects decode failures from discovery datagrams and writes them under the discovery trace
     * tag.
     */
    private val discoveryDecodeFailureLog = DiscoveryDecodeFailureLog(
        log = { message -> CoreLogger.w(DISCOVERY_TRACE_TAG, message) }
    )

    /**
     * Increased by each open that gets past the running check and by each close, but never by
     * recoverListeners. For example, open makes it 1, close makes it 2, and a reopen makes it 3; a
     * frame handler that captured 1 then sees isGenerationActive fail and returns an empty result.
     */
    private val transportGeneration = AtomicLong(0)
    // 串行化 UDP 收发与 UDP socket 关闭.
    private val udpIoLock = Any()

    /**
     * Returns false as soon as either loop has exited or either socket has closed, even while
     * running is still true.
     */
    override fun isOpen(): Boolean {
        return running.get() &&
            tcpAcceptLoopAlive.get() &&
            udpDiscoveryLoopAlive.get() &&
            tcpServerSocket?.isClosed == false &&
            udpSocket?.isClosed == false
    }

    /**
     * 运行中若 TCP 或 UDP 监听循环已退出或其 socket 已关闭, 重建对应的监听.
     * 不递增 [transportGeneration].
     */
    @Synchronized
    override fun recoverListeners() {
        // Does nothing after close, so a late recovery call cannot rebind ports for a closed
        // transport.
        if (!running.get()) return
        // The method is @Synchronized like open and close, so the generation cannot change while
        // it runs. New loops are started with this snapshot and stay tied to the current session.
        val generationSnapshot = transportGeneration.get()
        val profile = localProfile
        val session = "sn=${profile?.sn} shopId=${profile?.shopId} generation=$generationSnapshot " +
            "tcpPort=${config.tcpPort} broadcastPort=${config.broadcastPort}"

        val tcpServer = tcpServerSocket
        val tcpAlive = tcpAcceptLoopAlive.get()
        // The TCP side is rebuilt when its loop has exited or its socket is missing or closed. The
        // old accept loop's finally only resets the alive flag when its router is still the
        // current one, so it cannot clear the flag of the router installed here.
        if (!tcpAlive || tcpServer == null || tcpServer.isClosed) {
            try {
                // The old router and server socket are closed before the new bind so that the port
                // is free. reuseAddress lets the bind succeed while earlier connections on the
                // port are still in TIME_WAIT.
                tcpFrameRouter?.close()
                tcpServerSocket?.close()
                val newServer = ServerSocketChannel.open().socket().apply {
                    tcpServerSocket = this
                    reuseAddress = true
                    bind(InetSocketAddress(config.tcpPort), TCP_SERVER_BACKLOG)
                }
                tcpServerSocket = newServer
                // startTcpAcceptLoop reads the server channel from the tcpServerSocket field, so
                // the field has to hold the new socket before this call.
                startTcpAcceptLoop(generationSnapshot)
                CoreLogger.i("LanSyncTransport", "TCP监听恢复 $session")
            } catch (error: Exception) {
                // Leaving the flag false keeps isOpen false, and the next recoverListeners call
                // tries the rebuild again.
                tcpAcceptLoopAlive.set(false)
                CoreLogger.e("LanSyncTransport", "TCP监听恢复失败，等待下一轮发现 $session", error)
            }
        }

        val udpAlive = udpDiscoveryLoopAlive.get()
        val udpVal = udpSocket
        // The UDP side also counts as broken when only its selector has closed.
        val udpReady = udpAlive && udpVal != null && !udpVal.isClosed && udpSelector?.isOpen == true
        if (!udpReady) {
            try {
                // wakeup returns a select() that is blocked in the old loop, so that loop can
                // re-check isCurrentListener and leave.
                udpSelector?.wakeup()
                udpSelector?.close()
                // The old socket is closed under udpIoLock, so the close never lands in the middle
                // of a receive or send in the old loop.
                synchronized(udpIoLock) { udpSocket?.close() }
                val channel = DatagramChannel.open()
                val socket = channel.socket()
                // The field is set before configuration and bind, so if bind throws, the opened
                // channel can still be reached through the field by a later close or recovery.
                udpSocket = socket
                // A channel has to be non-blocking before it can be registered with a Selector;
                // NIO throws IllegalBlockingModeException otherwise.
                channel.configureBlocking(false)
                socket.reuseAddress = true
                socket.broadcast = true
                // Binds the wildcard address on broadcastPort, so broadcasts arriving on any
                // interface are received.
                socket.bind(InetSocketAddress(config.broadcastPort))
                val selector = Selector.open()
                udpSelector = selector
                channel.register(selector, SelectionKey.OP_READ)
                startUdpDiscoveryLoop(generationSnapshot, channel, selector)
                CoreLogger.i("LanSyncTransport", "UDP监听恢复 $session")
            } catch (error: Exception) {
                udpDiscoveryLoopAlive.set(false)
                CoreLogger.e("LanSyncTransport", "UDP监听恢复失败，等待下一轮发现 $session", error)
            }
        }
    }

    /**
     * Can be set at any time, independent of open and close.
     */
    override fun setMembershipReceiver(receiver: ((SyncMessage, String) -> Unit)?) {
        membershipReceiver = receiver
    }

    @Synchronized
    override fun open(
        localProfile: SyncDeviceProfile,
        localLocation: SyncDeviceLocation,
        onMessageReceived: (SyncMessage) -> Unit
    ) {
        // Identity and receiver are stored before the running check, so calling open again while
        // running acts as an update and then returns with a warning.
        this.localProfile = localProfile
        this.localLocation = localLocation
        messageReceiver = onMessageReceived

        if (running.get()) {
            CoreLogger.w("LanSyncTransport", "lan transport already opened")
            return
        }
        // Executors and dispatchers are made ready before running is set, because
        // startTcpAcceptLoop and startUdpDiscoveryLoop submit work to them.
        prepareExecutorsForOpen()
        running.set(true)
        // Increasing the generation makes any loop or handler still left from an earlier session
        // fail isGenerationActive.
        val generation = transportGeneration.incrementAndGet()

        // 任一资源建立失败, 必须把已新建的 tcpServerSocket / udpSocket / udpSelector 全部释放 + running 回退.
        try {
            val newServer = ServerSocketChannel.open().socket().apply {
                tcpServerSocket = this
                reuseAddress = true
                bind(InetSocketAddress(config.tcpPort), TCP_SERVER_BACKLOG)
            }
            tcpServerSocket = newServer
            val newChannel = DatagramChannel.open()
            val newUdp = newChannel.socket()
            udpSocket = newUdp
            newChannel.configureBlocking(false)
            newUdp.reuseAddress = true
            newUdp.broadcast = true
            newUdp.bind(InetSocketAddress(config.broadcastPort))
            val newSelector = Selector.open()
            udpSelector = newSelector
            newChannel.register(newSelector, SelectionKey.OP_READ)

            // Neither loop is started until both sockets are bound, so a failed UDP bind leaves no
            // TCP loop running.
            startTcpAcceptLoop(generation)
            startUdpDiscoveryLoop(generation, newChannel, newSelector)

            CoreLogger.i(
                "LanSyncTransport",
                "lan transport opened tcpPort=${config.tcpPort}, broadcastPort=${config.broadcastPort}, sn=${localProfile.sn}"
            )
            CoreLogger.i(
                DISCOVERY_TRACE_TAG,
                "listener_open sn=${localProfile.sn} shop=${localProfile.shopId} isHost=${localProfile.isHost} " +
                    "type=${localProfile.deviceType} address=${localLocation.address}:${config.tcpPort} " +
                    "broadcastPort=${config.broadcastPort}"
            )
        } catch (throwable: Throwable) {
            // close then increases the generation once more and shuts down the executors that open
            // just prepared. The original throwable is rethrown to the caller.
            running.set(false)
            close()
            CoreLogger.e("LanSyncTransport", "open lan transport failed", throwable)
            throw throwable
        }
    }

    override fun send(target: SyncDeviceLocation, message: SyncMessage): Boolean {
        // A single message is sent as a one-element list through the same path as a batch.
        return sendAll(target, listOf(message))
    }

    override fun sendAll(target: SyncDeviceLocation, messages: List<SyncMessage>): Boolean {
        return sendSequence(target, messages.asSequence())
    }

    override fun sendSequence(target: SyncDeviceLocation, messages: Sequence<SyncMessage>): Boolean {
        // Uses the 30-second background timeout.
        return sendSequence(target, messages, BACKGROUND_SEND_TIMEOUT_MILLIS)
    }

    override fun sendSequence(
        target: SyncDeviceLocation,
        messages: Sequence<SyncMessage>,
        timeoutMillis: Long
    ): Boolean {
        return sendSequenceToLocations(listOf(target), messages, timeoutMillis)
    }

    /**
     * Sends every message over one TCP connection to the first target, and tries the remaining
     * targets only as connect alternatives. It returns true only when all messages were written
     * and flushed before the deadline. An empty target list, a stopped transport, a rejected
     * deadline task or any failure while connecting or writing returns false, and these failures
     * are logged and recorded in metrics rather than thrown.
     */
    internal fun sendSequenceToLocations(
        targets: List<SyncDeviceLocation>,
        messages: Sequence<SyncMessage>,
        timeoutMillis: Long = BACKGROUND_SEND_TIMEOUT_MILLIS,
        onConnected: (SyncDeviceLocation) -> Unit = {},
        /** 在真实 TCP connect 前执行的最终关系/会话校验. */
        validateBeforeConnect: () -> Unit = {}
    ): Boolean {
        // This is the only condition that throws to the caller (IllegalArgumentException).
        require(timeoutMillis > 0) { "LAN 发送超时必须大于 0" }
        if (targets.isEmpty()) {
            CoreLogger.w("LanSyncTransport", "LAN 发送缺少可用目标地址 local=$localProfile targets=$targets")
            return false
        }
        val target = targets.first()
        if (!running.get()) {
            return false
        }
        val profile = localProfile
        // The captured generation makes a send that began before close or reopen fail instead of
        // connecting for a newer session. The check runs before and after validateBeforeConnect
        // because that callback may take time.
        val currentGeneration = transportGeneration.get()
        val assertSendContextActive = {
            if (!running.get() || transportGeneration.get() != currentGeneration) {
                throw IllegalStateException("LAN transport generation changed")
            }
            validateBeforeConnect()
            if (!running.get() || transportGeneration.get() != currentGeneration) {
                throw IllegalStateException("LAN transport generation changed")
            }
        }
        val targetAddress = target.address
        val targetPort = target.port ?: config.tcpPort
        // LanConnectRetryPolicy derives this value, and connectWithTransientRetry uses it as the
        // total connect budget shared by all attempts, which is separate from the overall send
        // deadline.
        val connectTimeout = LanConnectRetryPolicy.connectBudgetForSend(
            interactiveConnectTimeoutMillis = config.connectTimeoutMillis,
            backgroundConnectTimeoutMillis = config.backgroundConnectTimeoutMillis,
            sendTimeoutMillis = timeoutMillis
        )
        var sentCount = 0
        val sentTypes = linkedSetOf<String>()
        // Holds the socket of the latest connect attempt, so the deadline task always closes the
        // one in use.
        val currentSocket = AtomicReference<Socket?>(null)
        val deadlineReached = AtomicBoolean(false)
        // schedule throws RejectedExecutionException once close has shut the executor down; the
        // send then returns false before any connect.
        val deadlineTask = runCatching {
            sendDeadlineExecutor.schedule(
                Runnable {
                    deadlineReached.set(true)
                    // 关闭当前 socket 以唤醒阻塞的 connect 与写入, 不中断发送线程.
                    runCatching { currentSocket.get()?.close() }
                },
                timeoutMillis,
                TimeUnit.MILLISECONDS
            )
        }.getOrElse { return false }

        val result = runCatching {
            CoreFlowTrace.sync(
                name = "lan.socket_connect",
                detail = "target=$target timeoutMs=$timeoutMillis"
            ) {
                connectWithTransientRetry(
                    targetAddress = targetAddress,
                    targetPort = targetPort,
                    onAttemptSocket = { socket ->
                        currentSocket.set(socket)
                        activeSendSockets.add(socket)
                    },
                    deadlineReached = { deadlineReached.get() },
                    connectTimeoutMillis = connectTimeout,
                    metricShopId = profile?.shopId ?: 0L,
                    metricLocalSn = profile?.sn.orEmpty(),
                    alternatives = targets.drop(1),
                    validateBeforeConnect = assertSendContextActive
                )
            }.use { socket ->
                assertSendContextActive()
                // The callback receives the target whose address matches the connected peer, so
                // when the primary A fails and alternative B connects, the callback gets B. If
                // nothing matches, it falls back to the first target.
                onConnected(targets.firstOrNull { it.address == socket.inetAddress.hostAddress } ?: target)
                // The deadline task may have fired just as connect returned, so this check stops
                // the write phase from starting on a socket that is being closed.
                if (deadlineReached.get()) {
                    throw IllegalStateException("LAN send deadline exceeded")
                }
                socket.soTimeout = READ_TIMEOUT_MILLIS
                CoreFlowTrace.sync(
                    name = "lan.encode_write_flush",
                    detail = "target=$target"
                ) {
                    // Each message is written as one UTF-8 line, which is the framing that
                    // dispatchTcpFrame undoes on the receiving side. use closes the writer and
                    // with it the socket output.
                    BufferedWriter(OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8)).use { writer ->
                        messages.forEach { message ->
                            val body = LanMessageCodec.encodeSyncMessage(message)
                            // The limit is the same 1 MiB passed to the receiving router as
                            // maxFrameBytes. A failing check throws IllegalStateException and
                            // fails the whole send, and sentCount then shows how many messages
                            // passed.
                            check(body.toByteArray(Charsets.UTF_8).size <= MAX_FRAME_BYTES) {
                                "LAN message is too large"
                            }
                            writer.write(body)
                            writer.newLine()
                            sentCount += 1
                            sentTypes += message.payload.type.name
                        }
                        writer.flush()
                    }
                }
            }
            // This check comes after the socket is closed: if the deadline fired during the write,
            // the result is false even though some bytes may already have been flushed.
            if (deadlineReached.get()) {
                throw IllegalStateException("LAN send deadline exceeded")
            }
            CoreLogger.d(
                "LanSyncTransport",
                "lan send success address=${target.address}, port=$targetPort, count=$sentCount, types=${sentTypes.joinToString()}"
            )
            true
        }.onFailure { throwable ->
            LanLinkHealthMetrics.recordTransportFailure(
                shopId = profile?.shopId ?: 0L,
                localSn = profile?.sn.orEmpty(),
                address = target.address,
                port = targetPort,
                timeoutMillis = timeoutMillis,
                sentFrames = sentCount,
                failure = throwable
            )
            // A deadline hit, a SocketTimeoutException or any SocketException is logged as a
            // warning with context; any other failure is logged as an error.
            if (deadlineReached.get() || throwable.isExpectedNetworkFailure()) {
                logExpectedSendFailure(
                    targetAddress = target.address,
                    targetPort = targetPort,
                    sendTimeout = timeoutMillis,
                    connectTimeout = connectTimeout,
                    sentCount = sentCount,
                    sentTypes = sentTypes,
                    throwable = throwable
                )
            } else {
                CoreLogger.e(
                    "LanSyncTransport",
                    "lan send failed address=${target.address}, port=$targetPort",
                    throwable
                )
            }
        }.getOrDefault(false)
        // cancel(false) does not interrupt a deadline task that is already running. The last
        // attempt socket is taken out of activeSendSockets and closed, and closing a socket that
        // use already closed has no effect.
        deadlineTask.cancel(false)
        currentSocket.getAndSet(null)?.let { socket ->
            activeSendSockets.remove(socket)
            runCatching { socket.close() }
        }
        return result
    }

    /**
     * Candidate n is the primary for n = 1 and otherwise alternative n-1, with the index capped at
     * the last candidate. All attempts draw on one budget. Returns the first socket that connects,
     * or throws the last failure with earlier failures attached as suppressed exceptions.
     */
    private fun connectWithTransientRetry(
        targetAddress: String,
        targetPort: Int,
        onAttemptSocket: (Socket) -> Unit,
        deadlineReached: () -> Boolean,
        connectTimeoutMillis: Int,
        metricShopId: Long,
        metricLocalSn: String,
        alternatives: List<SyncDeviceLocation> = emptyList(),
        validateBeforeConnect: () -> Unit = {}
    ): Socket {
        // The deadline is fixed once before the loop, so retries cannot extend the total connect
        // time beyond connectTimeoutMillis.
        val deadlineNanos = System.nanoTime() + connectTimeoutMillis * NANOS_PER_MILLISECOND
        val candidates = listOf(SyncDeviceLocation(targetAddress, "lan", targetPort)) + alternatives
        var attempt = 1
        var lastFailure: Throwable? = null
        while (true) {
            validateBeforeConnect()
            // With several candidates, retries stop once attempt reaches candidates.size, so the
            // cap only matters for a single candidate, where every attempt reuses index 0.
            val candidate = candidates[(attempt - 1).coerceAtMost(candidates.lastIndex)]
            val attemptAddress = candidate.address
            val attemptPort = candidate.port ?: targetPort
            if (deadlineReached()) {
                throw SocketTimeoutException("LAN send deadline exceeded")
            }
            val remainingBudget = remainingConnectBudgetMillis(deadlineNanos)
            if (remainingBudget <= 0) {
                throw SocketTimeoutException("LAN TCP connect budget exhausted")
            }
            // With several candidates the remaining budget is split. For example, with 3
            // candidates and 900 ms left, attempt 1 gets 300 ms; if 600 ms remain for attempt 2 it
            // gets 450 ms; the last candidate gets everything left. A single candidate uses the
            // policy's own per-attempt timeout.
            val attemptTimeout = when {
                candidates.size > 1 -> {
                    val remainingCandidates = candidates.size - attempt + 1
                    when (remainingCandidates) {
                        1 -> remainingBudget
                        2 -> (remainingBudget * 3 / 4).coerceAtLeast(1)
                        else -> (remainingBudget / remainingCandidates).coerceAtLeast(1)
                    }
                }
                else -> LanConnectRetryPolicy.timeoutForAttempt(remainingBudget, attempt)
            }
            val socket = Socket()
            // The socket is published before connect so that the deadline task and close can close
            // it while connect is blocked.
            onAttemptSocket(socket)
            val attemptStart = System.nanoTime()
            runCatching {
                socket.connect(InetSocketAddress(attemptAddress, attemptPort), attemptTimeout)
                // A connect that completed after the deadline fired is discarded rather than
                // returned.
                if (deadlineReached()) {
                    runCatching { socket.close() }
                    throw SocketTimeoutException("LAN send deadline exceeded")
                }
                val connectMs = ((System.nanoTime() - attemptStart) / NANOS_PER_MILLISECOND).coerceAtLeast(0)
                LanLinkHealthMetrics.recordConnect(
                    shopId = metricShopId,
                    localSn = metricLocalSn,
                    address = attemptAddress,
                    port = attemptPort,
                    durationMillis = connectMs,
                    attempt = attempt,
                    failure = null
                )
                // A first-attempt success logs nothing extra. A later success logs at debug, and
                // when it came from an alternative candidate it also logs a warning with the
                // previous failure's stack trace.
                if (attempt > 1) {
                    val failure = lastFailure
                    if (candidates.size > 1 && failure != null) {
                        CoreLogger.w(
                            "LanSyncTransport",
                            "lan alternate route recovered localSn=$metricLocalSn shopId=$metricShopId " +
                                "address=$attemptAddress port=$attemptPort candidates=$candidates\n" +
                                failure.stackTraceToString()
                        )
                    }
                    CoreLogger.d(
                        "LanSyncTransport",
                        "lan connect recovered address=$attemptAddress, port=$attemptPort, " +
                            "attempt=$attempt, totalBudget=${connectTimeoutMillis}ms"
                    )
                }
                socket
            }.onSuccess {
                // runCatching and onSuccess are inline, so this return leaves
                // connectWithTransientRetry directly with the connected socket.
                return it
            }.onFailure { throwable ->
                val previous = lastFailure
                // Each new failure takes the previous one as suppressed, and that one holds its
                // own predecessor, so the exception finally thrown carries the whole chain of
                // attempts.
                if (previous != null && previous !== throwable) {
                    throwable.addSuppressed(previous)
                }
                LanLinkHealthMetrics.recordConnect(
                    shopId = metricShopId,
                    localSn = metricLocalSn,
                    address = attemptAddress,
                    port = attemptPort,
                    durationMillis = ((System.nanoTime() - attemptStart) / NANOS_PER_MILLISECOND).coerceAtLeast(0),
                    attempt = attempt,
                    failure = throwable
                )
                lastFailure = throwable
                runCatching { socket.close() }
                activeSendSockets.remove(socket)
                if (deadlineReached()) {
                    throw SocketTimeoutException("LAN send deadline exceeded")
                }
                val remainingAfterFailure = remainingConnectBudgetMillis(deadlineNanos)
                // Moves to the next candidate for IO failures while budget remains.
                // SocketTimeoutException extends InterruptedIOException but is allowed explicitly,
                // so a connect timeout or ConnectException moves on, while any other
                // InterruptedIOException is thrown.
                val shouldTryNextCandidate = attempt < candidates.size &&
                    remainingAfterFailure > 0 &&
                    throwable is IOException &&
                    (throwable !is InterruptedIOException || throwable is SocketTimeoutException)
                // && binds tighter than ||, so the retry policy is consulted only when there is
                // exactly one candidate; with several candidates only shouldTryNextCandidate
                // decides.
                val shouldRetry = shouldTryNextCandidate || candidates.size == 1 &&
                    LanConnectRetryPolicy.shouldRetry(
                        throwable = throwable,
                        attempt = attempt,
                        remainingBudgetMillis = remainingAfterFailure
                    )
                if (shouldRetry) {
                    attempt += 1
                } else {
                    throw throwable
                }
            }
        }
    }

    /**
     * Rounds up so that time left under a millisecond still counts: 1 ns gives 1 ms and 1_000_001
     * ns gives 2 ms. It returns 0 once the deadline has passed and caps the result at
     * Int.MAX_VALUE.
     */
    private fun remainingConnectBudgetMillis(deadlineNanos: Long): Int {
        val remaining = deadlineNanos - System.nanoTime()
        if (remaining <= 0) return 0
        val ceilMillis = (remaining + NANOS_PER_MILLISECOND - 1) / NANOS_PER_MILLISECOND
        return ceilMillis.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }

    /**
     * localProfile is read when the line is logged, so after close the sn and shopId show as null.
     */
    private fun logExpectedSendFailure(
        targetAddress: String,
        targetPort: Int,
        sendTimeout: Long,
        connectTimeout: Int,
        sentCount: Int,
        sentTypes: Set<String>,
        throwable: Throwable
    ) {
        CoreLogger.w(
            "LanSyncTransport",
            "lan send temporarily unavailable address=$targetAddress, port=$targetPort, sendTimeout=${sendTimeout}ms, connectTimeout=${connectTimeout}ms, count=$sentCount, types=${sentTypes.joinToString()}, localSn=${localProfile?.sn}, shopId=${localProfile?.shopId}\n${throwable.stackTraceToString()}"
        )
    }

    /**
     * ConnectException and NoRouteToHostException are SocketException subclasses, so refused or
     * unroutable connects also take the warning path.
     */
    private fun Throwable.isExpectedNetworkFailure(): Boolean {
        // 超时与 socket 异常按预期的断链处理, 只记录警告.
        return this is SocketTimeoutException || this is SocketException
    }

    /**
     * Only the identity fields change; sockets stay bound, and the next frame or datagram reads
     * the new values.
     */
    override fun updateLocalDevice(localProfile: SyncDeviceProfile, localLocation: SyncDeviceLocation) {
        this.localProfile = localProfile
        this.localLocation = localLocation
    }

    /**
     * Called by the UDP loop for each discovery requester it registers; close clears it.
     */
    private var peerDiscoveredReceiver: ((SyncPeer) -> Unit)? = null

    override fun setPeerDiscoveredListener(listener: ((SyncPeer) -> Unit)?) {
        peerDiscoveredReceiver = listener
    }

    /**
     * The flags and generation change first, so loops woken by closing sockets see themselves as
     * inactive: the accept loop's catch and the UDP loop's catch only log while still current, so
     * teardown does not produce error logs.
     */
    @Synchronized
    override fun close() {
        running.set(false)
        tcpAcceptLoopAlive.set(false)
        udpDiscoveryLoopAlive.set(false)
        transportGeneration.incrementAndGet()
        val profile = localProfile
        val session = "sn=${profile?.sn} tcpPort=${config.tcpPort} broadcastPort=${config.broadcastPort}"
        shopMismatchLogLimiter.clear()
        localProfile = null
        localLocation = null
        messageReceiver = null
        peerDiscoveredReceiver = null

        // 各释放步骤相互独立, 单步失败只记录日志, 不影响后续资源释放.
        val cleanups: List<Pair<String, () -> Unit>> = buildList {
            tcpFrameRouter?.let { router ->
                add("frameRouter" to {
                    router.close()
                    if (tcpFrameRouter === router) {
                        tcpFrameRouter = null
                    }
                })
            }
            tcpServerSocket?.let { socket ->
                add("tcpServer" to {
                    socket.close()
                    if (tcpServerSocket === socket) {
                        tcpServerSocket = null
                    }
                })
            }
            udpSelector?.let { selector ->
                add("udpSelector" to {
                    selector.wakeup()
                    selector.close()
                    if (udpSelector === selector) {
                        udpSelector = null
                    }
                })
            }
            udpSocket?.let { socket ->
                add("udp" to {
                    synchronized(udpIoLock) {
                        socket.close()
                    }
                    if (udpSocket === socket) {
                        udpSocket = null
                    }
                })
            }
            // Iterating the concurrent key set is weakly consistent; a socket added after this
            // list is built gets no cleanup step from this call.
            activeSendSockets.forEach { socket ->
                add("sendSocket:$socket" to {
                    socket.close()
                    activeSendSockets.remove(socket)
                })
            }
            activeReceiveSockets.forEach { socket ->
                add("receiveSocket:$socket" to {
                    socket.close()
                    activeReceiveSockets.remove(socket)
                })
            }
            // shutdownNow interrupts the worker threads and drops queued tasks; for the executors
            // the loop threads run on, this comes after their sockets and selector have already
            // been closed.
            add("acceptExecutor" to { tcpAcceptExecutor.shutdownNow() })
            add("discoveryExecutor" to { udpDiscoveryExecutor.shutdownNow() })
            add("receiveDispatcher" to { tcpReceiveDispatcher.close() })
            add("presenceDispatcher" to { tcpPresenceDispatcher.close() })
            add("controlDispatcher" to { tcpControlDispatcher.close() })
            add("deadlineExecutor" to { sendDeadlineExecutor.shutdownNow() })
        }
        // Each step's failure is logged with its stage name and the session string captured before
        // localProfile was cleared.
        runIndependentSyncSteps(cleanups) { stage, error ->
            CoreLogger.e(
                "LanSyncTransport",
                "lan transport close failed step=$stage $session",
                error
            )
        }
        CoreLogger.i("LanSyncTransport", "lan transport closed")
    }

    /**
     * The dispatchers are always closed and replaced, while the executors are replaced only when
     * shut down, which close always leaves them.
     */
    private fun prepareExecutorsForOpen() {
        if (tcpAcceptExecutor.isShutdown) tcpAcceptExecutor = newSingleThreadExecutor("lan-accept")
        if (udpDiscoveryExecutor.isShutdown) udpDiscoveryExecutor = newSingleThreadExecutor("lan-discovery")
        tcpReceiveDispatcher.close()
        tcpReceiveDispatcher = newTcpReceiveDispatcher()
        tcpPresenceDispatcher.close()
        tcpPresenceDispatcher = newTcpReceiveDispatcher()
        tcpControlDispatcher.close()
        tcpControlDispatcher = newTcpReceiveDispatcher()
        if (sendDeadlineExecutor.isShutdown) sendDeadlineExecutor = newSendDeadlineExecutor()
    }

    /**
     * Creates a router bound to the current server channel and this generation, and runs it on the
     * accept executor. The callbacks track each accepted socket in activeReceiveSockets so that
     * close can close it. Frames pass to dispatchTcpFrame together with the generation they
     * arrived under.
     */
    private fun startTcpAcceptLoop(generation: Long) {
        // 提交前先置 alive; 循环退出且仍是当前实例时在 finally 中复位.
        tcpAcceptLoopAlive.set(true)
        val router = LanTcpFrameRouter(
            server = tcpServerSocket?.channel
                ?: error("Required value was null."),
            isActive = { isGenerationActive(generation) },
            onAccepted = { socket -> activeReceiveSockets.add(socket) },
            onClosed = { socket -> activeReceiveSockets.remove(socket) },
            onFrame = { address, body, reply ->
                dispatchTcpFrame(address, generation, body, reply)
            },
            maxFrameBytes = MAX_FRAME_BYTES,
            idleTimeoutMillis = READ_TIMEOUT_MILLIS.toLong(),
            maxMessagesPerConnection = MAX_MESSAGES_PER_CONNECTION
        )
        tcpFrameRouter = router
        // If the executor is shut down, execute throws RejectedExecutionException, which the catch
        // blocks in open and recoverListeners handle.
        tcpAcceptExecutor.execute {
            try {
                router.run()
            } catch (error: Exception) {
                if (isGenerationActive(generation)) {
                    CoreLogger.e("LanSyncTransport", "accept lan tcp client failed", error)
                }
            } finally {
                // Locking on the transport orders this reset against open, close and
                // recoverListeners, and the identity check keeps an old loop from marking a newer
                // router as dead.
                synchronized(this@LanSyncTransport) {
                    if (transportGeneration.get() == generation && tcpFrameRouter === router) {
                        tcpAcceptLoopAlive.set(false)
                    }
                }
            }
        }
    }

    /**
     * Each branch ends by calling complete, either directly or from the queued task's finally. The
     * default reply is an empty result that keeps the connection open, so a failed or rejected
     * frame does not drop the sender's connection.
     */
    private fun dispatchTcpFrame(
        sourceAddress: String,
        generation: Long,
        bytes: ByteArray,
        complete: (LanTcpFrameResult) -> Unit
    ) {
        if (!isGenerationActive(generation)) {
            complete(LanTcpFrameResult(closeAfterResponse = false))
            return
        }
        // 去掉回车并只移除行协议留下的单个结尾换行, 不整体 trim 正文.
        val body = String(bytes, Charsets.UTF_8).replace("\r", "").removeSuffix("\n")
        val receiver = receiverForFrame(body)
        // A null queue means no queue is available for this source, and the frame is rejected
        // without running.
        val queue = receiver.executorFor(sourceAddress)
        if (queue == null) {
            recordReceiveQueue(sourceAddress, queue, rejected = true)
            CoreLogger.w("LanSyncTransport", "lan receive source capacity reached, frame rejected from=$sourceAddress body=$body")
            complete(LanTcpFrameResult(closeAfterResponse = false))
            return
        }
        try {
            receiver.execute(queue, bytes.size, {
                var reply = LanTcpFrameResult(closeAfterResponse = false)
                try {
                    reply = handleTcpFrame(body, generation, sourceAddress)
                } catch (error: Exception) {
                    CoreLogger.e("LanSyncTransport", "LAN TCP 帧处理失败 source=$sourceAddress body=$body", error)
                } finally {
                    complete(reply)
                }
            })
            recordReceiveQueue(sourceAddress, queue, rejected = false)
        } catch (error: RejectedExecutionException) {
            recordReceiveQueue(sourceAddress, queue, rejected = true)
            CoreLogger.e("LanSyncTransport", "lan receive queue full, frame rejected from=$sourceAddress body=$body", error)
            complete(LanTcpFrameResult(closeAfterResponse = false))
        }
    }

    /**
     * Metrics report a depth and active count of 0 when there is no executor.
     */
    private fun recordReceiveQueue(
        sourceAddress: String,
        executor: ThreadPoolExecutor?,
        rejected: Boolean
    ) {
        LanLinkHealthMetrics.recordReceiveQueue(
            shopId = localProfile?.shopId ?: 0L,
            localSn = localProfile?.sn.orEmpty(),
            address = sourceAddress,
            depth = executor?.queue?.size ?: 0,
            activeReceivers = executor?.activeCount ?: 0,
            rejected = rejected
        )
    }

    /**
     * The whole body is decoded only to pick a dispatcher; handleTcpFrame decodes it again. Any
     * body that fails to decode here goes to the general dispatcher.
     */
    private fun receiverForFrame(body: String): LanReceiveDispatcher {
        if (body.startsWith("pos_presence_v1:")) return tcpPresenceDispatcher
        val type = runCatching { LanMessageCodec.decodeSyncMessage(body).payload.type }.getOrNull()
        return when (type) {
            SyncPayloadType.HEARTBEAT, SyncPayloadType.ACK -> tcpControlDispatcher
            else -> tcpReceiveDispatcher
        }
    }

    /**
     * Handles device-directory frames, presence probes and ordinary sync messages in that order,
     * each with its own reply. A directory frame from the local shop and environment is answered
     * with the single byte 1 after membershipReceiver runs.
     */
    private fun handleTcpFrame(
        body: String,
        generation: Long,
        sourceAddress: String
    ): LanTcpFrameResult {
        if (!isGenerationActive(generation)) {
            return LanTcpFrameResult(closeAfterResponse = false)
        }
        if (body.startsWith("pos_device_directory_v1:")) {
            // 设备目录帧只交给成员接收器, 不进入普通消息接收.
            val message = LanMessageCodec.decodeSyncMessage(body.removePrefix("pos_device_directory_v1:"))
            val profile = localProfile ?: return LanTcpFrameResult(closeAfterResponse = false)
            // A directory frame from another environment or shop gets an empty reply instead of
            // the 1 byte.
            if (message.environment != profile.environment || message.shopId != profile.shopId) {
                return LanTcpFrameResult(closeAfterResponse = false)
            }
            // With no membership receiver set, checkNotNull throws IllegalStateException, and the
            // task in dispatchTcpFrame logs it and replies with the empty result.
            checkNotNull(membershipReceiver).invoke(message, sourceAddress)
            return LanTcpFrameResult(byteArrayOf(1), closeAfterResponse = false)
        }
        if (body.startsWith("pos_presence_v1:")) {
            val profile = localProfile ?: return LanTcpFrameResult(closeAfterResponse = false)
            val location = localLocation ?: return LanTcpFrameResult(closeAfterResponse = false)
            // The presence reply is built from the current identity and ends with a newline,
            // matching the line framing.
            val response = (LanDevicePresence.respond(body, SyncPeer(profile, location)) + "\n")
                .toByteArray(Charsets.UTF_8)
            return LanTcpFrameResult(response, closeAfterResponse = false)
        }
        // Blank bodies are not decoded and get the default reply.
        if (body.isNotBlank()) {
            runCatching {
                val message = LanMessageCodec.decodeSyncMessage(body)
                val currentLocalProfile = localProfile
                val currentLocalShopId = currentLocalProfile?.shopId
                // Both shop and environment must match; a null local profile counts as a mismatch.
                val sameSyncScope = currentLocalProfile != null &&
                    currentLocalShopId != null &&
                    message.shopId == currentLocalShopId &&
                    message.environment == currentLocalProfile.environment
                if (sameSyncScope) {
                    // The generation is checked again because this runs on a dispatcher thread,
                    // possibly after close or reopen.
                    if (isGenerationActive(generation)) {
                        messageReceiver?.invoke(message)
                    }
                } else {
                    // The key joins the remote and local environment and shop, so each distinct
                    // mismatch pair has its own rate limit.
                    val mismatchKey = "${message.environment}:${message.shopId}:" +
                        "${currentLocalProfile?.environment}:$currentLocalShopId"
                    shopMismatchLogLimiter.record(mismatchKey)?.let { permit ->
                        CoreLogger.w(
                            "LanSyncTransport",
                            "LAN TCP 消息同步范围不匹配，已丢弃: " +
                                "remoteShop=${message.shopId}, " +
                                "localShop=$currentLocalShopId " +
                                "remoteEnvironment=${message.environment} " +
                                "localEnvironment=${currentLocalProfile?.environment}, " +
                                "suppressed=${permit.suppressedCount} message=$message"
                        )
                    }
                }
            }.onFailure { error ->
                // 单帧解析/处理失败只记录并跳过本帧.
                CoreLogger.w(
                    "LanSyncTransport",
                    "TCP消息解析失败，跳过继续 source=$sourceAddress body=$body\n${error.stackTraceToString()}"
                )
            }
        }
        return LanTcpFrameResult()
    }

    /**
     * Both conditions are needed: close resets running, and a reopen only changes the generation.
     */
    private fun isGenerationActive(generation: Long): Boolean {
        return running.get() && transportGeneration.get() == generation
    }

    /**
     * Generation alone is not enough here, because recoverListeners replaces the UDP channel and
     * selector without changing it.
     */
    private fun isCurrentListener(
        generation: Long,
        channel: DatagramChannel,
        selector: Selector
    ): Boolean {
        return isGenerationActive(generation) &&
            udpSocket?.channel === channel &&
            udpSelector === selector &&
            channel.isOpen &&
            selector.isOpen
    }

    /**
     * Runs the discovery loop for one channel and selector. It handles each datagram in turn:
     * decode, drop own or shop-less requests, answer credential probes, register the requester,
     * then reply when the shops are compatible. The alive flag is cleared in finally only while
     * this listener is still installed.
     */
    private fun startUdpDiscoveryLoop(
        generation: Long,
        channel: DatagramChannel,
        selector: Selector
    ) {
        udpDiscoveryLoopAlive.set(true)
        udpDiscoveryExecutor.execute {
            var catastrophicFailure: Throwable? = null
            try {
                while (isCurrentListener(generation, channel, selector)) {
                    try {
                        // select blocks until the channel is readable or wakeup is called. The
                        // single registered key is cleared so the next select waits for new data.
                        selector.select()
                        if (!isCurrentListener(generation, channel, selector)) break
                        selector.selectedKeys().clear()
                        // DatagramChannel.receive silently discards the part of a datagram that
                        // does not fit, so anything past 4096 bytes is lost.
                        val buffer = ByteBuffer.allocate(4096)
                        // On a non-blocking channel, receive returns null when nothing is waiting;
                        // a null sender, or a listener that was replaced meanwhile, skips to the
                        // next select.
                        val sender = synchronized(udpIoLock) {
                            if (isCurrentListener(generation, channel, selector)) {
                                channel.receive(buffer)
                            } else {
                                null
                            }
                        } as? InetSocketAddress ?: continue
                        if (!isCurrentListener(generation, channel, selector)) break
                        // The length is buffer.position(), which is the number of bytes received.
                        val datagram = DatagramPacket(buffer.array(), buffer.position(), sender)
                        val payload = String(datagram.data, 0, datagram.length, Charsets.UTF_8)
                        // 每个数据包都重新读取当前本机身份.
                        val profile = localProfile ?: continue
                        val location = localLocation ?: continue
                        // The decode receives the local shop and environment. A null result
                        // without an exception is skipped silently, and a thrown failure is
                        // written to the decode failure log.
                        val decodeResult = runCatching {
                            LanMessageCodec.decodeObservedDiscovery(
                                payload,
                                localShopId = profile.shopId,
                                localEnvironment = profile.environment
                            )
                        }
                        val discovery = decodeResult.getOrNull()
                        if (discovery == null) {
                            decodeResult.exceptionOrNull()?.let {
                                discoveryDecodeFailureLog.rejected(
                                    source = datagram.address.hostAddress.orEmpty(),
                                    port = datagram.port,
                                    body = payload,
                                    failure = it
                                )
                            }
                            continue
                        }
                        val requesterSn = discovery.sn
                        val requesterShopId = discovery.shopId
                        CoreLogger.d(
                            DISCOVERY_TRACE_TAG,
                            "listener_request fromSn=$requesterSn remoteShop=$requesterShopId " +
                                "packetFrom=${datagram.address.hostAddress}:${datagram.port} " +
                                "local=${profile.sn}/${profile.isHost}/${profile.deviceType} " +
                                "localShop=${profile.shopId} localAddress=${location.address}:${config.tcpPort}"
                        )
                        // Drops the device's own broadcasts by matching serial number.
                        if (requesterSn == profile.sn) {
                            CoreLogger.d(
                                DISCOVERY_TRACE_TAG,
                                "listener_drop reason=same_sn sn=$requesterSn packetFrom=${datagram.address.hostAddress}:${datagram.port}"
                            )
                            continue
                        }

                        if (requesterShopId <= 0) {
                            // 未携带 shopId 的发现请求直接丢弃.
                            CoreLogger.w(
                                DISCOVERY_TRACE_TAG,
                                "listener_drop reason=missing_shop_id sn=$requesterSn " +
                                    "packetFrom=${datagram.address.hostAddress}:${datagram.port}"
                            )
                            continue
                        }
                        val credentialProbe = discovery.credentialProbe
                        // Probe requests never register a peer. Only a host of the same shop
                        // answers them, echoing the probe in its response; every other device
                        // ignores them.
                        if (credentialProbe != null) {
                            if (profile.isHost == true && requesterShopId == profile.shopId) {
                                val response = LanMessageCodec.encodeDiscoveryResponse(
                                    SyncPeer(profile, location.copy(port = config.tcpPort)),
                                    credentialProbe
                                )
                                val sent = synchronized(udpIoLock) {
                                    if (isCurrentListener(generation, channel, selector)) {
                                        channel.send(ByteBuffer.wrap(response), sender)
                                    } else {
                                        0
                                    }
                                }
                                // A short or zero send, which happens when the listener was
                                // replaced, throws IllegalStateException. The generic catch below
                                // then logs it, or ends the loop if the listener is no longer
                                // current.
                                check(sent == response.size) {
                                    "主机凭据确认响应未完整发送 address=$sender body=${String(response, Charsets.UTF_8)}"
                                }
                            }
                            continue
                        }

                        val discoveredPeer = buildRequesterPeer(
                            encodedPeer = discovery.requester,
                            requesterSn = requesterSn,
                            requesterShopId = requesterShopId,
                            packetAddress = datagram.address.hostAddress.orEmpty(),
                            currentLocation = location
                        )
                        // 先注册按来源解析出的地址; 请求正文中的地址与之不同且为可用的有线地址时, 再额外注册一份.
                        runCatching {
                            // Each registration is checked against the current listener, so a peer
                            // is not reported after close or replacement.
                            if (isCurrentListener(generation, channel, selector)) {
                                peerDiscoveredReceiver?.invoke(discoveredPeer)
                                val sourcePeer = discoveredPeer.copy(
                                    location = discoveredPeer.location.copy(address = discovery.requester.location.address)
                                )
                                // The extra registration uses the address from the request body,
                                // and only when it differs from the packet-derived one and the
                                // location metadata marks it as usable and Ethernet.
                                if (isCurrentListener(generation, channel, selector) &&
                                    sourcePeer.location.address != discoveredPeer.location.address &&
                                    LanLocationMetadata.isUsableLocation(sourcePeer.location) &&
                                    LanLocationMetadata.isEthernet(sourcePeer.location)
                                ) {
                                    peerDiscoveredReceiver?.invoke(sourcePeer)
                                }
                            }
                        }.onFailure { throwable ->
                            CoreLogger.e(
                                "LanSyncTransport",
                                "register discovery requester failed sn=$requesterSn",
                                throwable
                            )
                        }

                        if (!isCurrentListener(generation, channel, selector)) break
                        // isDiscoveryShopCompatible decides whether a reply is sent; incompatible
                        // requesters get no response.
                        if (!isDiscoveryShopCompatible(profile.shopId, requesterShopId)) {
                            CoreLogger.d(
                                DISCOVERY_TRACE_TAG,
                                "listener_drop reason=shop_mismatch sn=$requesterSn " +
                                    "remoteShop=$requesterShopId localShop=${profile.shopId} " +
                                    "packetFrom=${datagram.address.hostAddress}:${datagram.port}"
                            )
                            continue
                        }

                        // The response always advertises config.tcpPort, whatever port the stored
                        // location has.
                        val response = SyncPeer(profile, location.copy(port = config.tcpPort))
                        CoreLogger.i(
                            DISCOVERY_TRACE_TAG,
                            "listener_register peer=${discoveredPeer.profile.sn}/" +
                                "${discoveredPeer.profile.isHost}/${discoveredPeer.profile.deviceType} " +
                                "shop=${discoveredPeer.profile.shopId} " +
                                "address=${discoveredPeer.location.address}:${discoveredPeer.location.port}"
                        )
                        val responsePayload = LanMessageCodec.encodeDiscoveryResponse(response)
                        val sent = synchronized(udpIoLock) {
                            if (isCurrentListener(generation, channel, selector)) {
                                channel.send(ByteBuffer.wrap(responsePayload), sender)
                            } else {
                                0
                            }
                        }
                        check(sent == responsePayload.size) {
                            "局域网发现响应未完整发送 address=$sender body=${String(responsePayload, Charsets.UTF_8)}"
                        }
                        CoreLogger.i(
                            DISCOVERY_TRACE_TAG,
                            "listener_response toSn=$requesterSn target=${datagram.address.hostAddress}:" +
                                "${datagram.port} local=${profile.sn}/${profile.isHost} " +
                                "shop=${profile.shopId} tcpPort=${config.tcpPort}"
                        )
                    } catch (error: SocketException) {
                        if (isCurrentListener(generation, channel, selector)) {
                            CoreLogger.e(
                                "LanSyncTransport",
                                "UDP发现监听退出 sn=${localProfile?.sn} shopId=${localProfile?.shopId} " +
                                    "broadcastPort=${config.broadcastPort}",
                                error
                            )
                        }
                        break
                    } catch (error: Throwable) {
                        if (!isCurrentListener(generation, channel, selector)) break
                        CoreLogger.e("LanSyncTransport", "handle lan discovery request failed", error)
                    }
                }
            } catch (throwable: Throwable) {
                // Throwables that escape the loop are kept, and after the alive flag is handled
                // they are rethrown, which ends that executor thread; the single-thread executor
                // creates a new thread for later tasks.
                catastrophicFailure = throwable
            } finally {
                synchronized(this@LanSyncTransport) {
                    if (transportGeneration.get() == generation &&
                        udpSocket?.channel === channel &&
                        udpSelector === selector
                    ) {
                        udpDiscoveryLoopAlive.set(false)
                    }
                }
            }
            catastrophicFailure?.let { throw it }
        }
    }

    /**
     * For example, a request with a null port and a blank channel yields the config TCP port and
     * the local location's channel. The address comes from resolveLanPeerAddress, which is given
     * both the encoded address and the packet's source address.
     */
    private fun buildRequesterPeer(
        encodedPeer: SyncPeer,
        requesterSn: String,
        requesterShopId: Long,
        packetAddress: String,
        currentLocation: SyncDeviceLocation
    ): SyncPeer {
        // sn 与 shopId 取自解码后的发现请求, 而不是请求内嵌的 peer 资料.
        val profile = encodedPeer.profile.copy(sn = requesterSn, shopId = requesterShopId)
        val encodedLocation = encodedPeer.location
        val location = SyncDeviceLocation(
            address = resolveLanPeerAddress(encodedLocation.address, packetAddress),
            channel = encodedLocation.channel.ifBlank { currentLocation.channel },
            port = encodedLocation.port ?: config.tcpPort,
            extras = encodedLocation.extras
        )
        return SyncPeer(profile = profile, location = location)
    }

    companion object {
        private const val TAG = "LanSyncTransport"
        private const val DISCOVERY_TRACE_TAG = "DeviceDiscoveryTrace"
        /**
         * The same 1 MiB limit applies to outgoing messages and to the router's incoming frames.
         */
        private const val MAX_FRAME_BYTES = 1024 * 1024
        private const val MAX_MESSAGES_PER_CONNECTION = 4096
        private const val NANOS_PER_MILLISECOND = 1_000_000L
        private const val SHOP_MISMATCH_LOG_INTERVAL_MILLIS = 60_000L
        private const val TCP_SERVER_BACKLOG = 32
        /**
         * Used as the read timeout on send sockets and as the router's idle timeout for received
         * connections.
         */
        private const val READ_TIMEOUT_MILLIS = 15_000

        // 为线程设置可读名称并设为 daemon; 可选地设置 Android 线程优先级.
        private fun namedThreadFactory(prefix: String, androidPriority: Int? = null): ThreadFactory {
            // Each factory has its own counter, so every dispatcher's threads are named
            // lan-receive-1, lan-receive-2 and so on, and names can repeat across dispatchers.
            val counter = AtomicInteger(0)
            return ThreadFactory { runnable ->
                val priorityAwareRunnable = if (androidPriority == null) {
                    runnable
                } else {
                    Runnable {
                        // Process.setThreadPriority(int) applies to the calling thread, so it runs
                        // inside the new thread before the task.
                        Process.setThreadPriority(androidPriority)
                        runnable.run()
                    }
                }
                Thread(priorityAwareRunnable, "$prefix-${counter.incrementAndGet()}").apply {
                    // Daemon threads do not keep the JVM from exiting.
                    isDaemon = true
                }
            }
        }

        private fun newSingleThreadExecutor(name: String): ExecutorService {
            return Executors.newSingleThreadExecutor(namedThreadFactory(name))
        }

        private fun newTcpReceiveDispatcher(): LanReceiveDispatcher {
            return LanReceiveDispatcher(namedThreadFactory("lan-receive", Process.THREAD_PRIORITY_BACKGROUND))
        }

        private fun newSendDeadlineExecutor(): ScheduledThreadPoolExecutor {
            return ScheduledThreadPoolExecutor(1, namedThreadFactory("lan-send-deadline")).apply {
                // Cancelled deadline tasks are removed from the queue immediately instead of
                // staying queued until their delay expires.
                removeOnCancelPolicy = true
            }
        }

        /**
         * The default timeout for sendSequence without an explicit timeout and for
         * sendSequenceToLocations.
         */
        private const val BACKGROUND_SEND_TIMEOUT_MILLIS = 30_000L
    }
}
