package com.selvero.xyxpos.sync

import android.os.SystemClock
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityProvider
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.BusinessDataTransportSecurity
import com.selvero.xyxpos.sync.core.DevicePresenceFailureLog
import com.selvero.xyxpos.sync.core.DiscoveryScanSchedule
import com.selvero.xyxpos.sync.core.InMemorySyncTransport
import com.selvero.xyxpos.sync.core.LanDevicePresence
import com.selvero.xyxpos.sync.core.LanMessageCodec
import com.selvero.xyxpos.sync.core.PeerConnectionRoutes
import com.selvero.xyxpos.sync.core.StaticSyncLocator
import com.selvero.xyxpos.sync.core.SyncEventListener
import com.selvero.xyxpos.sync.core.SyncLocator
import com.selvero.xyxpos.sync.core.SyncLogRateLimiter
import com.selvero.xyxpos.sync.core.SyncRoleResolver
import com.selvero.xyxpos.sync.core.SyncTargetSendGate
import com.selvero.xyxpos.sync.core.SyncTransport
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncInitConfig
import com.selvero.xyxpos.sync.model.SyncInitResult
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.model.SyncRoleDecision
import java.util.Collections
import java.util.Comparator
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class MasterSlaveSyncManager(
    private val locator: SyncLocator = StaticSyncLocator { emptyList() },
    private val transport: SyncTransport = InMemorySyncTransport(),
    private val roleResolver: SyncRoleResolver = SyncRoleResolver(),
    // Wall-clock time source.
    private val wallClockMillis: () -> Long = { System.currentTimeMillis() },
    // Monotonic clock for presence ages and timers.
    private val elapsedRealtimeMillis: () -> Long = { SystemClock.elapsedRealtime() },
    private val businessSecurityProvider: (Long) -> BusinessDataTransportSecurity = { BusinessDataTransportSecurity() },
    private val controlSecurityProvider: (Long) -> BusinessDataTransportSecurity = businessSecurityProvider,
) {
    // New random value for each manager instance, so a restart yields a different id.
    val runtimeInstanceId: String = UUID.randomUUID().toString()
    @Volatile
    private var localConfig: SyncInitConfig? = null
    @Volatile
    private var listener: SyncEventListener? = null
    @Volatile
    private var discoveredPeers: Map<String, SyncPeer> = emptyMap()
    @Volatile
    private var knownPeers: Map<String, SyncPeer> = emptyMap()
    private val peerConnectionRoutes: PeerConnectionRoutes = PeerConnectionRoutes()
    @Volatile
    private var credentialBootstrapPeers: Map<String, SyncPeer> = emptyMap()
    @Volatile
    private var latestCredentialReceipt: CredentialReceipt? = null
    @Volatile
    private var latestRoleDecision: SyncRoleDecision? = null
    @Volatile
    private var lastNotifiedRoleDecisionKey: String = ""
    // Random per instance; identifies this manager as the holder of inventory write authority.
    private val inventoryAuthorityOwnerToken = UUID.randomUUID().toString()
    private val inventoryAuthorityProvider = GoodsInventoryWriteAuthorityProvider { shopId ->
        currentGoodsInventoryWriteAuthority(shopId)
    }
    private val discoveryLock = Any()
    private var activeDiscoveryLatch: CountDownLatch? = null
    private var activeDiscoveryHmacKeyId: String? = null
    private var lastDirectDiscoveryPeers: List<SyncPeer> = emptyList()
    private val peerActivityLock = Any()
    private val leaderFenceLock = Any()
    private val lastMissingPeerWarningAtBySn = linkedMapOf<String, Long>()
    private val lastDirectDiscoveryAtBySn = linkedMapOf<String, Long>()
    private val sendFailureLogLimiter = SyncLogRateLimiter(
        SEND_FAILURE_LOG_INTERVAL_MILLIS,
        wallClockMillis
    )
    // Separate per-target send gates for each kind of traffic.
    private val targetSendGate = SyncTargetSendGate()
    private val interactiveSendGate = SyncTargetSendGate()
    private val controlSendGate = SyncTargetSendGate()
    private val heartbeatSendGate = SyncTargetSendGate()
    private val heartbeatAckSendGate = SyncTargetSendGate()
    private val maintenanceSendGate = SyncTargetSendGate()
    private val discoveryScanSchedule = DiscoveryScanSchedule()
    private val devicePresenceAt = ConcurrentHashMap<String, Long>()
    private val unsupportedMembershipPeers =
        Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    private val presenceSlots = Semaphore(4)
    private val presenceInFlight =
        Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    private val devicePresenceFailureLog = DevicePresenceFailureLog(
        elapsedRealtimeMillis = elapsedRealtimeMillis,
        error = { message, failure -> CoreLogger.e(TAG, message, failure) },
        warning = { message -> CoreLogger.w(TAG, message) },
    )
    private val credentialReceiveSequence = AtomicLong()
    private val credentialReceiveLock = Any()

    fun isTransportOpen(): Boolean? = transport.isOpen()

    // Devices confirmed by a direct presence probe within the last 45 seconds.
    fun directlyReachableDeviceSns(): Set<String> {
        val now = elapsedRealtimeMillis()
        val active = devicePresenceAt.filterValues { seenAt ->
            val age = now - seenAt
            // Ages outside 0 to 45,000 ms count as stale, including a negative age where the
            // stored time is later than now.
            age in 0L..45_000L
        }
        return active.keys
    }

    fun probeDevicePresence(sn: String): SyncPeer {
        val config = requireConfig()
        // Discovered peers take precedence over known peers with the same serial number.
        val peer = discoveredPeers[sn]
            ?: knownPeers[sn]
            ?: throw IllegalStateException("DEVICE_NOT_DISCOVERED: $sn")
        // Starts as the stored address and is replaced if the request resolves a different one;
        // the cached peer and the returned peer both use this final address.
        var effectiveAddress = peer.location.address
        // Compares against the config captured when the probe started; a null current config also
        // fails the check.
        val verifyScopeUnchanged = {
            val current = localConfig
            check(
                current?.localProfile?.let {
                    it.shopId == config.localProfile.shopId &&
                        it.environment == config.localProfile.environment &&
                        it.sn == config.localProfile.sn
                } == true
            ) { "DEVICE_SCOPE_CHANGED" }
        }
        val responseEnvelope = try {
            val response = LanDevicePresence.request(
                localPeer = SyncPeer(config.localProfile, config.localLocation),
                peer = peer,
                fallbackLocations = peerConnectionLocations(peer),
                beforeNetwork = verifyScopeUnchanged,
                onAddressResolved = { address -> effectiveAddress = address },
            )
            // Checked again after the network call because localConfig may have been replaced
            // while the request was running; a changed scope throws and follows the failure path.
            verifyScopeUnchanged()
            val verifiedPeer = LanMessageCodec.decodeDiscoveryResponse(response.getString("peer"))
            // Read before the timestamp is updated, so the online event fires only when the device
            // goes from absent or stale to present. For example, seen 50,000 ms ago means it was
            // not reachable, so a successful probe reports it online.
            val wasReachable = directlyReachableDeviceSns().contains(sn)
            devicePresenceAt[sn] = elapsedRealtimeMillis()
            if (!wasReachable) {
                listener?.onDevicePresenceChanged(sn, true)
            }
            recordDirectDiscovery(listOf(verifiedPeer))
            registerTransportDiscoveredPeer(
                verifiedPeer.copy(location = verifiedPeer.location.copy(address = effectiveAddress))
            )
            peerConnectionRoutes.connected(verifiedPeer, effectiveAddress)
            devicePresenceFailureLog.finish(sn, "恢复")
            response
        } catch (error: Exception) {
            // remove returns non-null only when an entry existed, so the offline event fires once
            // per transition and not on every failed probe.
            if (devicePresenceAt.remove(sn) != null) {
                listener?.onDevicePresenceChanged(sn, false)
            }
            throw error
        }
        val verifiedPeer = LanMessageCodec.decodeDiscoveryResponse(responseEnvelope.getString("peer"))
        return verifiedPeer.copy(location = verifiedPeer.location.copy(address = effectiveAddress))
    }

    // Returns only after every probe launched here has finished, since they run in this
    // coroutineScope.
    suspend fun refreshDevicePresence(peers: List<SyncPeer>) = coroutineScope {
        // Both false and null count as closed; every presence entry is dropped and each removal is
        // reported offline.
        if (isTransportOpen() != true) {
            devicePresenceAt.keys.toList().forEach { sn ->
                if (devicePresenceAt.remove(sn) != null) {
                    listener?.onDevicePresenceChanged(sn, false)
                }
            }
            return@coroutineScope
        }
        val config = localConfig
        val now = elapsedRealtimeMillis()
        val verifiedSns = peers.asSequence()
            .filter { peer -> peer.location.address.isNotBlank() }
            .map { peer -> peer.profile.sn.trim() }
            .filter { sn -> sn.isNotBlank() }
            .toSet()
        // Drops failure-log state for devices not in this batch, using the same trimmed,
        // non-blank, addressed serial numbers as the probes below.
        devicePresenceFailureLog.retainOnly(verifiedSns)
        devicePresenceAt.keys.toList().forEach { sn ->
            val seenAt = devicePresenceAt[sn] ?: return@forEach
            // Removes only if the timestamp is still the one read above, so a probe that refreshed
            // this device in the meantime keeps its entry and no false offline event is sent.
            if (now - seenAt !in 0L..45_000L &&
                devicePresenceAt.remove(sn, seenAt)
            ) {
                listener?.onDevicePresenceChanged(sn, false)
            }
        }
        peers.asSequence()
            .filter { peer -> peer.location.address.isNotBlank() }
            .distinctBy { peer -> peer.profile.sn.trim() }
            .filter { peer ->
                peer.profile.sn.trim() !in presenceInFlight &&
                    config?.localProfile?.sn?.trim() != peer.profile.sn.trim()
            }
            .forEach { peer ->
                val sn = peer.profile.sn.trim()
                if (sn !in presenceInFlight) {
                    // Marked before launching and cleared in finally, so a failing probe never
                    // blocks later probes of the same device.
                    presenceInFlight.add(sn)
                    launch {
                        // At most 4 probes run at once; the rest wait for a permit inside their
                        // own coroutines.
                        presenceSlots.withPermit {
                            try {
                                probeDevicePresence(sn)
                            } catch (error: Exception) {
                                devicePresenceFailureLog.record(
                                    sn = sn,
                                    message = "探测设备在线失败",
                                    error = error,
                                )
                            } finally {
                                presenceInFlight.remove(sn)
                            }
                        }
                    }
                }
            }
    }
    
    fun initialize(config: SyncInitConfig, listener: SyncEventListener? = null): SyncInitResult =
        initializeTransport(
            config = config,
            listener = listener,
            transportAlreadyOpen = false,
        )

    private companion object {
        private const val BACKGROUND_SEND_BUDGET_MILLIS = 30_000L
        private const val DIRECT_DISCOVERY_HISTORY_TTL_MILLIS = 120_000L
        private const val DISCOVERY_IN_FLIGHT_WAIT_MILLIS = 3_000L
        private const val DISCOVERY_TRACE_TAG = "DeviceDiscoveryTrace"
        private const val INTERACTIVE_SEND_BUDGET_MILLIS = 3_000L
        private const val MISSING_PEER_WARNING_INTERVAL_MILLIS = 5_000L
        private const val SEND_FAILURE_LOG_INTERVAL_MILLIS = 60_000L
        private const val SERVING_ROLE_LEASE_PREFIX = "serving-isHost:"
        private const val SWITCH_MASTER_PREFIX = "switch_master_v3:"
        private const val TAG = "MasterSlaveSyncManager"

        // Oldest master first, ties broken by serial number.
        val MASTER_PROFILE_COMPARATOR: Comparator<SyncDeviceProfile> =
            compareBy<SyncDeviceProfile> { it.masterSinceMillis }.thenBy { it.sn }
        // Same ordering as MASTER_PROFILE_COMPARATOR, applied to the peer's profile.
        val MASTER_PEER_COMPARATOR: Comparator<SyncPeer> =
            compareBy<SyncPeer> { it.profile.masterSinceMillis }.thenBy { it.profile.sn }
    }
}
