/*
 * Finds sync peers on the local network over UDP. The top-level helpers work out where to send
 * probes: interface broadcast addresses, the hosts of the local subnet, and cleaned-up peer
 * addresses. LanSyncLocator.discoverPeers sends one discovery request to broadcast, known and
 * subnet targets as their background lookups finish. It collects replies on a non-blocking channel
 * until a time window closes and keys each accepted peer by serial and address.
 * confirmCredentialSource sends one request with a request id to a single peer and waits for a
 * single reply. The discovery outcome flag and the last subnet-probe time stay on the instance
 * from one call to the next.
 */
package com.selvero.xyxpos.sync.core

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections
import com.selvero.xyxpos.core.data.sync.logSyncFailure
import com.selvero.xyxpos.core.data.sync.runIndependentSyncSteps
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.model.LanSyncConfig
import com.selvero.xyxpos.sync.model.SyncDeviceLocation
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.model.canServeAsMaster
import com.selvero.xyxpos.sync.model.isSameSyncScope
import java.io.IOException
import java.io.InterruptedIOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.util.UUID
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicLong

/**
 * Returns the IPv4 broadcast address of every interface that is up and not loopback. Addresses
 * with no IPv4 broadcast, such as IPv6 addresses, give null and are dropped by mapNotNull. Two
 * interfaces that share a broadcast address yield one entry, matched by its text form.
 */
fun readLocalBroadcastTargets(): List<InetAddress> {
    return Collections.list(NetworkInterface.getNetworkInterfaces())
        .asSequence()
        .filter { networkInterface ->
            networkInterface.isUp && !networkInterface.isLoopback
        }
        .flatMap { networkInterface ->
            networkInterface.interfaceAddresses.asSequence()
        }
        .mapNotNull { interfaceAddress ->
            interfaceAddress.broadcast as? Inet4Address
        }
        .distinctBy { broadcastAddress ->
            broadcastAddress.hostAddress
        }
        .toList()
}

fun resolveLocalSubnetProbeTargets(localAddress: String): List<InetAddress> {
    // A string that cannot be resolved, or that resolves to a non-IPv4 address, gives an empty
    // list instead of throwing.
    val local = runCatching { InetAddress.getByName(localAddress) }.getOrNull() as? Inet4Address
        ?: return emptyList()
    // Only an up, non-loopback interface that actually holds the local address can supply the
    // prefix length. If no interface holds it, no probe targets are produced.
    val iface = Collections.list(NetworkInterface.getNetworkInterfaces())
        .firstOrNull { iface ->
            iface.isUp && !iface.isLoopback &&
                Collections.list(iface.inetAddresses).contains(local)
        }
        ?: return emptyList()
    // The prefix comes from the interface address entry equal to the local address, because one
    // interface can carry several addresses with different prefixes.
    return iface.interfaceAddresses
        .firstOrNull { it.address == local }
        ?.let { address ->
            resolveSubnetProbeTargets(local.address, address.networkPrefixLength.toInt())
                .map(InetAddress::getByAddress)
        }
        ?: emptyList()
}

fun resolveSubnetProbeTargets(local: ByteArray, prefix: Int): List<ByteArray> {
    if (local.size != 4 || prefix !in 1..30) return emptyList()

    // Packs the four bytes into an unsigned 32-bit value held in a Long. Masking with 0xFF stops a
    // negative byte, such as (byte)0xC0 = -64, from sign-extending into the higher bits.
    val address = local.fold(0L) { value, next ->
        (value shl 8) or (next.toLong() and 0xFF)
    }
    // Wider subnets are narrowed to the local /24 to keep the probe list small.
    val mask = 0xFFFF_FFFFL shl (32 - prefix.coerceAtLeast(24)) and 0xFFFF_FFFFL
    val first = address and mask
    val last = first or (mask.inv() and 0xFFFF_FFFFL)

    // The half-open range from first + 1 up to last leaves out both the network address and the
    // broadcast address.
    return ((first + 1)..<last)
        .asSequence()
        .filter { it != address }
        .map { value ->
            byteArrayOf(
                (value shr 24).toByte(),
                (value shr 16).toByte(),
                (value shr 8).toByte(),
                value.toByte()
            )
        }
        .toList()
}

fun resolveKnownLanDiscoveryAddress(value: String): String? {
    val address = value.substringBefore(':').trim()
    return address.takeIf(LanLocationMetadata::isUsableAddress)
}

/**
 * Prefers the address the packet actually came from over the address the peer reported. It returns
 * an empty string when neither is usable.
 */
fun resolveLanPeerAddress(reportedAddress: String, packetAddress: String): String =
    packetAddress.trim().takeIf(LanLocationMetadata::isUsableAddress)
        ?: reportedAddress.trim().takeIf(LanLocationMetadata::isUsableAddress)
        ?: ""

/**
 * The knownAddresses supplier is wrapped in a LanKnownAddressLookup. The subnet and broadcast
 * lookups default to shared instances. allowSubnetProbe is read again at each decision point, so
 * its answer can change partway through one discovery.
 */
class LanSyncLocator(
    private val config: LanSyncConfig,
    knownAddresses: () -> List<String> = { emptyList() },
    private val subnetLookup: LanSubnetProbeLookup = LanSubnetProbeLookup.shared,
    private val broadcastLookup: LanBroadcastTargetLookup = LanBroadcastTargetLookup.shared,
    private val allowSubnetProbe: () -> Boolean = { true }
) : SyncLocator {
    // Stays null until the first discovery. It is reset to false when each discovery starts and
    // becomes true only when at least one probe went out and no send failed. It is volatile so
    // that readers on other threads see the latest value.
    @Volatile
    override var discoverySucceeded: Boolean? = null
        private set
    // Monotonic time, in milliseconds, of the last send to a subnet target. Zero means none yet.
    // It is shared by every call on this instance and limits subnet lookups to one every 60
    // seconds.
    private val lastSubnetProbeAtMillis = AtomicLong(0L)
    // Rejected discovery replies are reported as warnings under the LanSyncLocator tag.
    private val discoveryDecodeFailureLog = DiscoveryDecodeFailureLog({ message ->
        CoreLogger.w("LanSyncLocator", message)
    })
    private val knownAddressLookup = LanKnownAddressLookup(knownAddresses)

    override fun discoverPeers(
        localProfile: SyncDeviceProfile,
        localLocation: SyncDeviceLocation
    ): List<SyncPeer> {
        // Set before any setup, so an exception or cancellation leaves the flag false.
        discoverySucceeded = false
        // A linked map keeps peers in the order their replies were accepted, and that order
        // carries into the returned list.
        val peers = linkedMapOf<String, SyncPeer>()
        val channel = DatagramChannel.open()
        var openedSelector: Selector? = null

        // Based on nanoTime, so changes to the wall clock cannot stretch or shorten the discovery
        // window.
        fun monotonicMillis(): Long = System.nanoTime() / 1_000_000L

        // The socket binds to port 0, which gives an ephemeral local port. Broadcast is enabled so
        // that broadcast targets can be sent to. The channel is registered for reads on a fresh
        // selector.
        val selector = try {
            channel.configureBlocking(false)
            channel.socket().broadcast = true
            channel.socket().bind(InetSocketAddress(0))
            Selector.open().also { opened ->
                openedSelector = opened
                channel.register(opened, SelectionKey.OP_READ)
            }
        } catch (error: Throwable) {
            // Close whatever was already opened; close errors are kept as suppressed.
            listOf<() -> Unit>({ openedSelector?.close() }, { channel.close() }).forEach { close ->
                try {
                    close()
                } catch (closeError: Throwable) {
                    // Skips the case where a close rethrows the original error, because a
                    // Throwable cannot add itself as a suppressed exception.
                    if (closeError !== error) {
                        error.addSuppressed(closeError)
                    }
                }
            }
            throw error
        }

        // Held outside runCatching so the failure log below can include the request body when
        // encoding succeeded.
        var encodedRequest: ByteArray? = null
        try {
            // runCatching catches every failure from here on. Further down, only
            // InterruptedIOException is rethrown; any other failure becomes an empty result.
            val result = runCatching {
                val requestBody = LanMessageCodec.encodeDiscovery(localProfile, localLocation)
                encodedRequest = requestBody
                val window = LanDiscoveryWindow(monotonicMillis(), config.discoveryTimeoutMillis)
                val requestContext =
                    "localProfile=$localProfile localLocation=$localLocation requestBody=${String(requestBody, Charsets.UTF_8)}"
                val overrideAddress = config.broadcastAddress.trim()
                val useOverrideOnly = overrideAddress.isNotBlank() && overrideAddress != "255.255.255.255"
                var targetBroadcastAddresses: List<InetAddress> =
                    overrideAddress.takeIf(String::isNotBlank)?.let { listOf(InetAddress.getByName(it)) } ?: emptyList()
                // With no lookup started, broadcastReady starts out true, so the override list is
                // final.
                val targetBroadcastLookup = if (useOverrideOnly) {
                    null
                } else {
                    broadcastLookup.begin(requestContext)
                }
                var broadcastReady = useOverrideOnly
                val latestKnownLookup = knownAddressLookup.begin(localProfile, localLocation, requestContext)
                var knownAddresses = emptyList<InetAddress>()
                var knownReady = false
                // Polls the broadcast lookup without blocking. Once the future is done, it marks
                // the targets as ready for good. A failed lookup counts as an empty result.
                fun readBroadcastTargets() {
                    if (broadcastReady) return
                    val completed = targetBroadcastLookup?.takeIf(Future<List<InetAddress>>::isDone) ?: return
                    broadcastReady = true
                    val resolved = runCatching { completed.get() }.getOrDefault(emptyList())
                    // An empty lookup result falls back to the configured broadcast address.
                    targetBroadcastAddresses = resolved.ifEmpty {
                        overrideAddress.takeIf(String::isNotBlank)?.let { listOf(InetAddress.getByName(it)) }
                            ?: emptyList()
                    }
                }
                // Polls the known-address lookup in the same way. A failed or null lookup counts
                // as empty, or never becomes ready.
                fun readKnownTargets() {
                    if (knownReady) return
                    val completed = latestKnownLookup?.takeIf(Future<List<InetAddress>>::isDone) ?: return
                    knownReady = true
                    knownAddresses = runCatching { completed.get() }.getOrDefault(emptyList())
                }
                // An initial poll picks up lookups that finished before the window started, so
                // their targets can go into the first send.
                readKnownTargets()
                readBroadcastTargets()
                CoreLogger.i(
                    "DeviceDiscoveryTrace",
                    "udp_send local=${localProfile.sn}/${localProfile.isHost} shop=${localProfile.shopId} type=${localProfile.deviceType} localAddress=${localLocation.address}:${localLocation.port} targets=${targetBroadcastAddresses.joinToString(prefix = "", postfix = "") { it.hostAddress.orEmpty() }}:${config.broadcastPort} timeout=${config.discoveryTimeoutMillis}"
                )
                // Send failures are collected as address:port:message strings. Any entry makes
                // discoverySucceeded false at the end.
                val sendFailures = mutableListOf<String>()
                // An address is recorded before the send is attempted. A target whose send failed
                // therefore still counts as sent when later rounds filter out duplicates.
                val sentTargetAddresses = hashSetOf<String>()
                val probeQueue = LanDiscoveryProbeQueue(
                    requestBody.size,
                    ::monotonicMillis,
                    { window.remaining(monotonicMillis()) },
                    { address ->
                        sentTargetAddresses += address.hostAddress.orEmpty()
                        channel.send(ByteBuffer.wrap(requestBody), InetSocketAddress(address, config.broadcastPort))
                    },
                    { address, error ->
                        sendFailures += "${address.hostAddress}:${config.broadcastPort}:${error.message.orEmpty()}"
                        logSyncFailure(
                            "LanSyncLocator",
                            "发现探测发送失败 target=${address.hostAddress}:${config.broadcastPort}",
                            requestContext,
                            error
                        )
                    }
                )
                // Counts every probe the queue reports as drained, whichever round queued it.
                var sentProbeCount = 0
                // Queues the targets, with an optional per-target sent callback, then drains the
                // queue at once. It returns the count drained in that call.
                fun sendProbe(
                    queue: LanDiscoveryProbeQueue,
                    targets: List<InetAddress>,
                    onSent: (InetAddress) -> Unit = {}
                ): Int {
                    queue.enqueue(targets, onSent)
                    val drained = queue.drain()
                    sentProbeCount += drained
                    return drained
                }
                // The first round prefers broadcast targets and uses known addresses only when
                // there are none.
                val queuedAddresses = targetBroadcastAddresses.ifEmpty { knownAddresses }
                // If broadcast targets existed but none drained, the known addresses are tried
                // straight away.
                if (sendProbe(probeQueue, queuedAddresses) == 0 && targetBroadcastAddresses.isNotEmpty()) {
                    sendProbe(probeQueue, knownAddresses)
                }
                // Broadcast targets that were ready in time have already been queued above.
                var broadcastQueued = broadcastReady
                if (sentProbeCount == 0 && sendFailures.isEmpty()) {
                    CoreLogger.i(
                        "DeviceDiscoveryTrace",
                        "udp_targets_pending sn=${localProfile.sn} shopId=${localProfile.shopId} broadcastReady=$broadcastReady knownReady=$knownReady"
                    )
                }
                // Subnet probing runs only when the local device is not marked as host (isHost
                // false or null), probing is allowed, and no subnet target has been sent in the
                // last 60 seconds.
                val subnetFuture = if (localProfile.isHost != true && allowSubnetProbe()) {
                    val lastProbeAt = lastSubnetProbeAtMillis.get()
                    if (lastProbeAt == 0L || monotonicMillis() - lastProbeAt >= 60_000L) {
                        subnetLookup.begin(localLocation.address, requestContext)
                    } else {
                        null
                    }
                } else {
                    null
                }
                // subnetAddresses stays null until the subnet lookup finishes. Without a lookup it
                // stays null for the whole window, so no subnet round ever runs.
                var subnetAddresses: List<InetAddress>? = null
                var followUpStarted = false
                var subnetQueued = false
                var masterConfirmed = false
                var knownQueued = false
                // Each pass polls the lookups, may queue one round of probes, drains the queue,
                // then reads one reply or waits on the selector.
                while (window.remaining(monotonicMillis()) > 0L) {
                    readKnownTargets()
                    readBroadcastTargets()
                    if (subnetAddresses == null) {
                        subnetAddresses = subnetFuture?.takeIf(Future<List<InetAddress>>::isDone)?.let { completed ->
                            runCatching { completed.get() }.getOrDefault(emptyList())
                        }
                    }
                    if (window.shouldProbeAgain(monotonicMillis())) {
                        // Known addresses go into every follow-up round. Subnet hosts are added
                        // only while no peer has answered.
                        val plannedTargets = knownAddresses.toMutableList()
                        if (peers.isEmpty() && allowSubnetProbe()) {
                            plannedTargets += subnetAddresses ?: emptyList()
                        }
                        // Only broadcast targets not already sent are added, and only once.
                        if (broadcastReady && !broadcastQueued) {
                            plannedTargets += targetBroadcastAddresses.filterNot {
                                it.hostAddress.orEmpty() in sentTargetAddresses
                            }
                        }
                        // Every source that is ready now counts as queued, so the late-result
                        // branch below skips it.
                        broadcastQueued = broadcastReady
                        knownQueued = knownReady
                        subnetQueued = subnetAddresses != null
                        // Addresses that already produced an accepted peer are not probed again.
                        val recordedAddresses = peers.values.mapTo(hashSetOf()) { peer -> peer.location.address }
                        val uniquePlannedTargets = plannedTargets.filterNot { recordedAddresses.contains(it.hostAddress.orEmpty()) }
                        // If filtering left nothing and nothing has been found or is known, the
                        // broadcast targets are sent again even if they were sent before.
                        val probeTargets = uniquePlannedTargets.ifEmpty {
                            if (peers.isEmpty() && knownAddresses.isEmpty()) {
                                targetBroadcastAddresses
                            } else {
                                emptyList()
                            }
                        }
                        val subnetTargetAddresses = subnetAddresses.orEmpty().mapTo(hashSetOf()) { it.hostAddress.orEmpty() }
                        // The subnet throttle time is stamped only when a subnet target is
                        // actually sent, not when it is queued.
                        sendProbe(probeQueue, probeTargets) { target ->
                            if (target.hostAddress.orEmpty() in subnetTargetAddresses) {
                                lastSubnetProbeAtMillis.set(monotonicMillis())
                            }
                        }
                        followUpStarted = true
                    } else if (!followUpStarted && broadcastReady && !broadcastQueued && !masterConfirmed) {
                        val recordedAddresses = peers.values.mapTo(hashSetOf()) { peer -> peer.location.address }
                        sendProbe(
                            probeQueue,
                            targetBroadcastAddresses.filterNot {
                                val host = it.hostAddress.orEmpty()
                                host in sentTargetAddresses || host in recordedAddresses
                            }
                        )
                        broadcastQueued = true
                    } else if (!followUpStarted && sentProbeCount == 0 && knownReady && !knownQueued) {
                        sendProbe(probeQueue, knownAddresses)
                        knownQueued = true
                    } else if (
                        followUpStarted &&
                        !masterConfirmed &&
                        ((!subnetQueued && subnetAddresses != null) ||
                            (!knownQueued && knownReady) ||
                            (!broadcastQueued && broadcastReady))
                    ) {
                        // Lookups that completed after the follow-up probe get their own round.
                        val plannedTargets = ArrayList<InetAddress>()
                        // A finished subnet lookup is marked as queued even when peers exist and
                        // its hosts are skipped, so it is never offered again.
                        if (!subnetQueued && subnetAddresses != null) {
                            if (peers.isEmpty() && allowSubnetProbe()) {
                                plannedTargets += subnetAddresses
                            }
                            subnetQueued = true
                        }
                        if (!knownQueued && knownReady) {
                            plannedTargets += knownAddresses
                            knownQueued = true
                        }
                        if (!broadcastQueued && broadcastReady) {
                            plannedTargets += targetBroadcastAddresses
                            broadcastQueued = true
                        }
                        val recordedAddresses = peers.values.mapTo(hashSetOf()) { peer -> peer.location.address }
                        val subnetTargetAddresses = subnetAddresses.orEmpty().mapTo(hashSetOf()) { it.hostAddress.orEmpty() }
                        sendProbe(
                            probeQueue,
                            plannedTargets.filterNot {
                                val host = it.hostAddress.orEmpty()
                                host in recordedAddresses || host in sentTargetAddresses
                            }
                        ) { target ->
                            if (target.hostAddress.orEmpty() in subnetTargetAddresses) {
                                lastSubnetProbeAtMillis.set(monotonicMillis())
                            }
                        }
                    }
                    // Drains again on every pass, so targets still waiting in the queue go out as
                    // time allows.
                    sentProbeCount += probeQueue.drain()
                    // Cancellation becomes an InterruptedIOException, which getOrElse below passes
                    // on to the caller.
                    if (Thread.currentThread().isInterrupted) {
                        throw InterruptedIOException("局域网发现已取消")
                    }
                    // A datagram longer than 4096 bytes is truncated to the buffer size by the
                    // channel.
                    val responseBuffer = ByteBuffer.allocate(4096)
                    // A non-blocking receive returns null when no datagram is waiting.
                    val sender = channel.receive(responseBuffer) as? InetSocketAddress
                    if (sender == null) {
                        // Write interest is added only while the queue wants to send, so the
                        // selector wakes either for a reply or for send room.
                        channel.keyFor(selector).interestOps(
                            SelectionKey.OP_READ or
                                if (probeQueue.wantsWrite()) SelectionKey.OP_WRITE else 0
                        )
                        // The wait is limited by both the queue's send timing and the window's
                        // receive timeout.
                        selector.select(probeQueue.waitMillis(window.receiveTimeout(monotonicMillis())).toLong())
                        // Clearing the selected keys lets the next select report readiness again.
                        selector.selectedKeys().clear()
                        continue
                    }
                    // The buffer position equals the number of bytes received.
                    val body = String(responseBuffer.array(), 0, responseBuffer.position(), Charsets.UTF_8)
                    val parsed = runCatching { LanMessageCodec.decodeDiscoveryResponse(body) }
                    val decodedPeer = parsed.getOrNull()
                    // A reply that cannot be decoded is logged with its sender and skipped.
                    if (decodedPeer == null) {
                        parsed.exceptionOrNull()?.let { error ->
                            val packetAddress = sender.address.hostAddress.orEmpty()
                            discoveryDecodeFailureLog.rejected(packetAddress, sender.port, body, error)
                        }
                        continue
                    }
                    // The peer gets the packet's source address when that address differs from the
                    // reported one and is usable.
                    val peer = decodedPeer.normalizePeerLocation(sender.address.hostAddress.orEmpty())
                    when {
                        // Replies that carry the local serial are dropped.
                        decodedPeer.profile.sn == localProfile.sn -> {
                            CoreLogger.w(
                                "DeviceDiscoveryTrace",
                                "udp_drop reason=same_sn sn=${decodedPeer.profile.sn} packetFrom=${sender.address.hostAddress}:${sender.port}"
                            )
                            continue
                        }
                        // Replies from outside the local sync scope are dropped.
                        !localProfile.isSameSyncScope(decodedPeer.profile) -> {
                            CoreLogger.w(
                                "DeviceDiscoveryTrace",
                                "udp_drop reason=shop_mismatch peer=${decodedPeer.profile.sn} remoteShop=${decodedPeer.profile.shopId} localShop=${localProfile.shopId} packetFrom=${sender.address.hostAddress}:${sender.port}"
                            )
                            continue
                        }
                    }
                    // A changed profile for a known serial replaces every earlier entry of that serial.
                    if (peers.values.any { it.profile.sn == decodedPeer.profile.sn && it.profile != decodedPeer.profile }) {
                        peers.entries.removeAll { it.value.profile.sn == decodedPeer.profile.sn }
                    }
                    listOf(decodedPeer, peer)
                        .filter { candidate -> LanLocationMetadata.isUsableLocation(candidate.location) }
                        .forEach { newPeer ->
                            peers[newPeer.profile.sn + "@" + newPeer.location.address] = newPeer
                        }
                    // A host reply from the same shop whose device type can serve as master counts
                    // as a confirmed master.
                    if (
                        decodedPeer.profile.isHost == true &&
                        decodedPeer.profile.shopId == localProfile.shopId &&
                        decodedPeer.profile.deviceType.canServeAsMaster()
                    ) {
                        window.confirmedMaster(monotonicMillis(), decodedPeer.profile.isHost)
                        // Queued targets that are not known or broadcast addresses, such as subnet
                        // hosts, are cancelled. The remaining time is then spent waiting for
                        // replies instead of scanning.
                        val retainedAddresses = (knownAddresses + targetBroadcastAddresses)
                            .mapTo(hashSetOf()) { it.hostAddress.orEmpty() }
                        val cancelledTargets = probeQueue.retainTargets { it.hostAddress.orEmpty() in retainedAddresses }
                        if (cancelledTargets.isNotEmpty()) {
                            CoreLogger.i(
                                "LanSyncLocator",
                                "主机已确认，结束未发送的未知地址探测 master=${decodedPeer.profile.sn} cancelledTargets=${cancelledTargets.map { it.hostAddress }} $requestContext"
                            )
                        }
                        // Stops the late broadcast round and the late-lookup round from sending
                        // further probes.
                        masterConfirmed = true
                    }
                    CoreLogger.i(
                        "DeviceDiscoveryTrace",
                        "udp_accept peer=${peer.profile.sn}/${peer.profile.isHost}/${peer.profile.deviceType} shop=${peer.profile.shopId} address=${peer.location.address}:${peer.location.port} reportedAddress=${decodedPeer.location.address}:${decodedPeer.location.port} packetFrom=${sender.address.hostAddress}:${sender.port}"
                    )
                }
                // A warning lists failures and targets that were still unsent when the window
                // closed.
                if (sendFailures.isNotEmpty() || probeQueue.pendingTargets().isNotEmpty()) {
                    CoreLogger.w(
                        "LanSyncLocator",
                        "发现窗口已结束 local=${localProfile.sn} sent=$sentProbeCount failures=$sendFailures unsentTargets=${probeQueue.pendingTargets().map { "${it.hostAddress}:${config.broadcastPort}" }} $requestContext"
                    )
                }
                CoreLogger.i(
                    "DeviceDiscoveryTrace",
                    "udp_finish local=${localProfile.sn} shop=${localProfile.shopId} count=${peers.size} sns=${peers.keys.joinToString(", ")}"
                )
                // Success means at least one probe was sent and none failed, whether or not any
                // peer answered.
                discoverySucceeded = sentProbeCount > 0 && sendFailures.isEmpty()
                // The list can hold the same serial twice under different addresses.
                peers.values.toList()
            }
            result.exceptionOrNull()?.let { error ->
                CoreLogger.e(
                    "LanSyncLocator",
                    "discover lan peers failed localProfile=$localProfile localLocation=$localLocation requestBody=${encodedRequest?.let { String(it, Charsets.UTF_8) }}",
                    error
                )
            }
            // Any failure other than cancellation yields an empty list, and discoverySucceeded
            // stays false.
            return result.getOrElse { error ->
                if (error is InterruptedIOException) {
                    throw error
                }
                emptyList()
            }
        } finally {
            // Both closes are handed to runIndependentSyncSteps, and a failing step is logged by
            // name with the local serial and shop.
            runIndependentSyncSteps(
                listOf(
                    "selector" to { selector.close() },
                    "channel" to { channel.close() }
                )
            ) { step, error ->
                CoreLogger.e(
                    "LanSyncLocator",
                    "发现端点释放失败 step=$step sn=${localProfile.sn} shopId=${localProfile.shopId}",
                    error
                )
            }
        }
    }

    // Sends a discovery request tagged with a fresh request id straight to the peer's address on
    // the broadcast port, not the peer's own port. It waits for one reply and passes the request
    // id to the decoder. The decoded peer is given the location it was asked about. A timeout or
    // other IO error, or an invalid reply, returns null.
    override fun confirmCredentialSource(
        localProfile: SyncDeviceProfile,
        localLocation: SyncDeviceLocation,
        source: SyncPeer
    ): SyncPeer? {
        val requestId = UUID.randomUUID().toString()
        val requestBody = LanMessageCodec.encodeDiscovery(localProfile, localLocation, requestId)
        val sourceAddress = InetSocketAddress(source.location.address, config.broadcastPort)
        return try {
            // Connecting the socket means only datagrams from the peer's address and port are
            // received.
            DatagramSocket().use { socket ->
                socket.connect(sourceAddress)
                // The timeout is clamped to 1 to 1200 ms. For example, a 3000 ms discovery timeout
                // waits at most 1200 ms, and 0 becomes 1 ms.
                socket.soTimeout = config.discoveryTimeoutMillis.coerceIn(1L, 1200L).toInt()
                socket.send(DatagramPacket(requestBody, requestBody.size, sourceAddress))
                val responseBuffer = ByteArray(4096)
                val response = DatagramPacket(responseBuffer, responseBuffer.size)
                socket.receive(response)
                // Decodes only the received bytes, using the packet's offset and length.
                val responseBody = String(response.data, response.offset, response.length, Charsets.UTF_8)
                try {
                    LanMessageCodec.decodeDiscoveryResponse(responseBody, requestId)
                        .copy(location = source.location)
                } catch (error: Exception) {
                    CoreLogger.e(
                        "LanSyncLocator",
                        "主机凭据确认响应无效 source=${source} body=$responseBody",
                        error
                    )
                    null
                }
            }
        } catch (error: IOException) {
            CoreLogger.e(
                "LanSyncLocator",
                "主机凭据确认失败 source=${source} requestBody=${String(requestBody, Charsets.UTF_8)}",
                error
            )
            null
        }
    }

    // Returns the same peer when the resolved address equals the trimmed reported address or is
    // blank. Otherwise it returns a copy with only the address replaced.
    private fun SyncPeer.normalizePeerLocation(packetAddress: String): SyncPeer {
        val address = location.address.trim()
        val resolvedAddress = resolveLanPeerAddress(address, packetAddress)
        return if (resolvedAddress == address || resolvedAddress.isBlank()) {
            this
        } else {
            copy(location = location.copy(address = resolvedAddress))
        }
    }
}
