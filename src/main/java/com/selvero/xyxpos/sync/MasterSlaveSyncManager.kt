/*
 * Runs one device's side of shop-scoped LAN sync: it discovers peers, elects a single master,
 * issues and checks leader fence tokens, signs and sends payloads, and filters and authenticates
 * inbound messages before handing them to the listener. initialize or autoInitialize must come
 * first. Until then, and again after release, most methods either return early because localConfig
 * is null or throw through requireConfig. Peer and role state lives in @Volatile fields that are
 * replaced by new snapshots, and discoveryLock, leaderFenceLock, peerActivityLock and
 * credentialReceiveLock guard the compound steps. Discovered peers flow through
 * normalizeMasterState and applyDiscoveredPeers, selectMasterPeer then rebuilds
 * latestRoleDecision, and notifyRoleDecisionChanged tells the listener only when a derived key
 * changes. Business and control payloads go through sendPayloadSequenceToPeer, which signs them
 * lazily and picks one of six send gates from the first payload's kind.
 */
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
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.sync.core.LanDeviceMembership
import com.selvero.xyxpos.sync.model.SyncAutoInitRequest
import com.selvero.xyxpos.sync.model.SyncChannelType
import com.selvero.xyxpos.sync.model.canCoordinateShopCredentials
import com.selvero.xyxpos.sync.model.canReceiveBusinessMessages
import com.selvero.xyxpos.sync.model.canServeAsMaster
import com.selvero.xyxpos.sync.model.isSameSyncScope
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import com.selvero.xyxpos.core.kds.KdsWorkResponsibility
import com.selvero.xyxpos.sync.core.BusinessDataTransportAuthenticator
import com.selvero.xyxpos.sync.core.LanSyncTransport
import com.selvero.xyxpos.sync.message.BusinessMessageCodec
import com.selvero.xyxpos.sync.metrics.LanLinkHealthMetrics
import com.selvero.xyxpos.sync.model.SyncDeviceLocation
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncPayload
import com.selvero.xyxpos.sync.model.SyncPayloadType
import com.selvero.xyxpos.sync.model.hasSameAppVersion
import com.selvero.xyxpos.sync.model.isBusinessDataSecurityCompatible
import org.json.JSONObject
import com.selvero.xyxpos.sync.core.LanLocationMetadata
import com.selvero.xyxpos.sync.model.SyncDeviceCapability
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.canHoldLeaderAuthority
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.sync.core.SyncLeaderFenceRejectedException
import com.selvero.xyxpos.sync.core.SyncLeaderFenceRejection
import com.selvero.xyxpos.sync.metrics.SyncTransportControlMetrics
import com.selvero.xyxpos.sync.model.SyncRoleDecisionReason
import com.selvero.xyxpos.core.data.sync.ShopSyncCredentials
import com.selvero.xyxpos.sync.core.BusinessDataTransportAuthResult
import com.selvero.xyxpos.sync.core.SyncIncomingMessageDelivery
import com.selvero.xyxpos.sync.model.shouldSendShopSyncCredentials

/**
 * With the defaults, the locator finds no peers and messages stay in an in-memory transport.
 * Control traffic is signed with whatever businessSecurityProvider returns unless a separate
 * provider is given. Both providers are called with the local shop id whenever a send or an
 * inbound check needs credentials.
 */
class MasterSlaveSyncManager(
    private val locator: SyncLocator = StaticSyncLocator { emptyList() },
    private val transport: SyncTransport = InMemorySyncTransport(),
    private val roleResolver: SyncRoleResolver = SyncRoleResolver(),
    // Wall-clock time source.
    private val wallClockMillis: () -> Long = { System.currentTimeMillis() },
    // Monotonic clock for presence ages and timers.
    internal val elapsedRealtimeMillis: () -> Long = { SystemClock.elapsedRealtime() },
    private val businessSecurityProvider: (Long) -> BusinessDataTransportSecurity = { BusinessDataTransportSecurity() },
    private val controlSecurityProvider: (Long) -> BusinessDataTransportSecurity = businessSecurityProvider,
) {
    // Holds a new random value for every manager instance, so it differs across restarts and
    // between two managers in one process.
    val runtimeInstanceId: String = UUID.randomUUID().toString()
    @Volatile
    private var localConfig: SyncInitConfig? = null
    @Volatile
    private var listener: SyncEventListener? = null
    @Volatile
    private var discoveredPeers: Map<String, SyncPeer> = emptyMap()
    @Volatile
    private var knownPeersBySn: Map<String, SyncPeer> = emptyMap()
    // Holds candidate addresses per peer. They come from direct discovery and from whichever
    // address a probe, send or membership call actually connected through.
    private val peerConnectionRoutes: PeerConnectionRoutes = PeerConnectionRoutes()
    @Volatile
    private var credentialBootstrapPeers: Map<String, SyncPeer> = emptyMap()
    @Volatile
    private var latestCredentialReceipt: CredentialReceipt? = null
    @Volatile
    internal var latestRoleDecision: SyncRoleDecision? = null
    @Volatile
    private var lastNotifiedRoleDecisionKey: String = ""
    // The same token is passed to installProvider and clearProvider, so release clears the
    // registration this manager made.
    private val inventoryAuthorityOwnerToken = UUID.randomUUID().toString()
    // Answers inventory write-authority queries with the local serving-master lease. It returns
    // Unavailable when this device is not the serving master of the requested shop.
    private val inventoryAuthorityProvider = GoodsInventoryWriteAuthorityProvider { shopId ->
        currentGoodsInventoryWriteAuthority(shopId)
    }
    private val discoveryLock = Any()
    // Non-null while a scan runs. Later callers wait on it instead of starting a second scan, and
    // the scanning thread counts it down in its finally block.
    private var activeDiscoveryLatch: CountDownLatch? = null
    // Records the HMAC key id the running scan started with. Callers that need a scan under a
    // specific key compare against it.
    private var activeDiscoveryHmacKeyId: String? = null
    // Holds the last completed scan's directly discovered peers. directOnly callers get it when
    // the schedule skips a scan or after they waited for another caller's scan.
    private var lastDirectDiscoveryPeers: List<SyncPeer> = emptyList()
    // Guards the two linked maps below, which are keyed by serial number and hold wall-clock
    // milliseconds.
    private val peerActivityLock = Any()
    private val leaderFenceLock = Any()
    // Records when the last peer-not-found warning was logged for each target, so that warning is
    // logged at most once every 5 s per serial number.
    private val lastMissingPeerWarningAtBySn = linkedMapOf<String, Long>()
    // Records when each serial number was last found by direct discovery. Entries older than 120 s
    // are pruned whenever new discoveries are recorded.
    private val lastDirectDiscoveryAtBySn = linkedMapOf<String, Long>()
    // Throttles send-failure warnings per target serial number with a 60 s interval and reports
    // how many warnings were suppressed.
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
    // Decides whether a scan may start now. It is told when a passively discovered peer differs
    // from the cached copy, and it is reset on release.
    private val discoveryScanSchedule = DiscoveryScanSchedule()
    // Holds the monotonic time of the last successful presence probe per serial number. An entry
    // counts as reachable for 45 s.
    private val devicePresenceAt = ConcurrentHashMap<String, Long>()
    // Holds serial numbers already warned about for lacking DEVICE_DIRECTORY_V1. The warning is
    // logged once until the peer is seen with that capability.
    private val unsupportedMembershipPeers =
        Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    // Limits refreshDevicePresence to four concurrent probes.
    internal val presenceSlots = Semaphore(4)
    // Holds serial numbers with a probe launched and not yet finished; no second probe starts
    // while a serial number is here.
    internal val presenceInFlight =
        Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    // Groups repeated probe failures per serial number. finish closes a run on recovery or
    // removal, and retainOnly is given the current probe targets.
    internal val devicePresenceFailureLog = DevicePresenceFailureLog(
        clock = elapsedRealtimeMillis,
        full = { message, failure -> CoreLogger.e(TAG, message, failure) },
        summary = { message -> CoreLogger.w(TAG, message) },
    )
    // Each credentials confirmation takes the next number up front. Among overlapping attempts,
    // only one that started after the stored receipt can store a different receipt.
    private val credentialReceiveSequence = AtomicLong()
    private val credentialReceiveLock = Any()

    // Passes the transport's state through unchanged; callers treat null as not open.
    fun isTransportOpen(): Boolean? = transport.isOpen()

    // Devices confirmed by a direct presence probe within the last 45 seconds.
    fun directlyReachableDeviceSns(): Set<String> {
        val now = elapsedRealtimeMillis()
        val active = devicePresenceAt.filterValues { seenAt ->
            val age = now - seenAt
            // Ages outside 0 to 45 000 ms inclusive are dropped, negative ones included. For
            // example, an entry seen at 10 000 still counts at 55 000 but not at 55 001.
            age in 0L..45_000L
        }
        return active.keys
    }

    // Probes one peer directly and returns its self-described profile with the address that
    // answered. The peer must be in discoveredPeers or knownPeersBySn; otherwise
    // IllegalStateException is thrown before any network call. Success records presence, route and
    // direct discovery. Any failure removes the presence entry, reports the device lost if it had
    // been present, and rethrows.
    fun probeDevicePresence(sn: String): SyncPeer {
        val config = requireConfig()
        val peer = discoveredPeers[sn]
            ?: knownPeersBySn[sn]
            ?: throw IllegalStateException("DEVICE_NOT_DISCOVERED: $sn")
        // Starts as the advertised address; onConnected replaces it with the address the request
        // actually reached.
        var effectiveAddress = peer.location.address
        // Throws when the live configuration no longer matches the shop, environment and serial
        // number captured at entry, or when the manager was released. It is handed to the request
        // and runs again after the response arrives.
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
                local = SyncPeer(config.localProfile, config.localLocation),
                target = peer,
                locations = peerConnectionLocations(peer),
                validate = verifyScopeUnchanged,
                onConnected = { address -> effectiveAddress = address },
            )
            // A response that arrives after reinitialisation for another scope is rejected here,
            // before any state is touched.
            verifyScopeUnchanged()
            val verifiedPeer = LanMessageCodec.decodeDiscoveryResponse(response.getString("peer"))
            // Read before the timestamp is refreshed, so onDevicePresenceChanged(true) fires only
            // when the device was previously unreachable.
            val wasReachable = directlyReachableDeviceSns().contains(sn)
            devicePresenceAt[sn] = elapsedRealtimeMillis()
            if (!wasReachable) {
                listener?.onDevicePresenceChanged(sn, true)
            }
            recordDirectDiscovery(listOf(verifiedPeer))
            // Registered with the address that answered rather than the advertised one, so the
            // merged peer and its route point at a working address.
            registerTransportDiscoveredPeer(
                verifiedPeer.copy(location = verifiedPeer.location.copy(address = effectiveAddress))
            )
            peerConnectionRoutes.connected(verifiedPeer, effectiveAddress)
            devicePresenceFailureLog.finish(sn, "恢复")
            response
        } catch (error: Exception) {
            // remove returns non-null only when an entry existed, so the lost event is sent once
            // per transition.
            if (devicePresenceAt.remove(sn) != null) {
                listener?.onDevicePresenceChanged(sn, false)
            }
            throw error
        }
        // Decodes the peer field of the returned response again and substitutes the address that
        // answered.
        val verifiedPeer = LanMessageCodec.decodeDiscoveryResponse(responseEnvelope.getString("peer"))
        return verifiedPeer.copy(location = verifiedPeer.location.copy(address = effectiveAddress))
    }

    // Refreshes presence for a list of peers. If the transport is closed or its state is unknown,
    // every presence entry is removed and reported lost. Otherwise, entries older than 45 s expire
    // and each eligible peer gets a probe in a child coroutine. coroutineScope returns only after
    // all launched probes end, and probe failures are logged, not thrown.
    suspend fun refreshDevicePresence(peers: List<SyncPeer>) = coroutineScope {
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
        // Collects trimmed, non-blank serial numbers of peers with an address; the failure log
        // keeps runs only for these.
        val verifiedSns = peers.asSequence()
            .filter { peer -> peer.location.address.isNotBlank() }
            .map { peer -> peer.profile.sn.trim() }
            .filter { sn -> sn.isNotBlank() }
            .toSet()
        devicePresenceFailureLog.retainOnly(verifiedSns)
        devicePresenceAt.keys.toList().forEach { sn ->
            val seenAt = devicePresenceAt[sn] ?: return@forEach
            // The two-argument remove succeeds only if the timestamp is still the one read. A
            // probe that refreshed it in between therefore keeps the device reachable.
            if (now - seenAt !in 0L..45_000L &&
                devicePresenceAt.remove(sn, seenAt)
            ) {
                listener?.onDevicePresenceChanged(sn, false)
            }
        }
        // Keeps one probe per trimmed serial number, skipping peers without an address, peers
        // already being probed, and this device itself.
        peers.asSequence()
            .filter { peer -> peer.location.address.isNotBlank() }
            .distinctBy { peer -> peer.profile.sn.trim() }
            .filter { peer ->
                peer.profile.sn.trim() !in presenceInFlight &&
                    config?.localProfile?.sn?.trim() != peer.profile.sn.trim()
            }
            .forEach { peer ->
                val sn = peer.profile.sn.trim()
                // add acts as the claim: if another refresh added this serial number first,
                // nothing is launched here.
                if (presenceInFlight.add(sn)) {
                    launch {
                        // At most four probes hold a permit at once; the rest suspend until one
                        // finishes.
                        presenceSlots.withPermit {
                            try {
                                probeDevicePresence(sn)
                            } catch (error: Exception) {
                                devicePresenceFailureLog.failed(
                                    sn = sn,
                                    context = "探测设备在线失败",
                                    failure = error,
                                )
                            } finally {
                                // Removed in finally so a failed or cancelled probe does not block
                                // later refreshes for this serial number.
                                presenceInFlight.remove(sn)
                            }
                        }
                    }
                }
            }
    }
    
    // Initialises with a caller-supplied configuration and opens the transport itself. Unlike
    // autoInitialize, it does not set latestRoleDecision.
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
        // Both comparators are used with maxWithOrNull, so the winner has the largest
        // masterSinceMillis and ties go to the greater serial number. For example, A at 100 and B
        // at 200 gives B, and B and C both at 200 gives C.
        val MASTER_PEER_COMPARATOR: Comparator<SyncPeer> =
            compareBy<SyncPeer> { it.profile.masterSinceMillis }.thenBy { it.profile.sn }

        // Prefix of control command bodies. Their JSON action decides the send gate and whether
        // equal app versions are required.
        private const val CONTROL_COMMAND_PREFIX = "pos_control_v1:"

        // Sets the interval for peer-not-found warnings used by shouldLogMissingPeer.
        const val MISSING_PEER_WARNING_INTERVAL_MS = 5_000L

        // Prefix for switch_master bodies built by encodeSwitchMasterCommand and read by
        // parseSwitchMasterCommand.
        private const val SWITCH_MASTER_COMMAND_PREFIX = "switch_master_v3:"
        // Direct discovery records older than this age are pruned.
        private const val DIRECT_DISCOVERY_ACTIVE_WINDOW_MILLIS = 120_000L
    }

    // Shared setup for both initialisers. The steps run in order: validate the environment,
    // register the inventory authority provider, and publish config and listener together under
    // leaderFenceLock. Then it installs the discovery and membership handlers, opens the transport
    // unless the caller already did, advertises the final local profile, and optionally scans.
    private fun initializeTransport(
        config: SyncInitConfig,
        listener: SyncEventListener?,
        transportAlreadyOpen: Boolean,
    ): SyncInitResult {
        CoreSyncEnvironment.requireValid(config.localProfile.environment)
        GoodsInventoryWriteAuthorityRegistry.installProvider(
            inventoryAuthorityOwnerToken,
            inventoryAuthorityProvider,
        )
        synchronized(leaderFenceLock) {
            localConfig = config
            this.listener = listener
        }
        // Under discoveryLock, compares the incoming peer with the cached entry and tells the scan
        // schedule whether anything changed. The peer is then merged outside the lock.
        transport.setPeerDiscoveredListener { peer ->
            synchronized(discoveryLock) {
                val previous = discoveredPeers[peer.profile.sn]
                discoveryScanSchedule.notePeerChanged(
                    changed = previous != peer,
                    nowElapsedMillis = elapsedRealtimeMillis(),
                )
            }
            registerTransportDiscoveredPeer(peer)
        }
        // Accepts membership messages only while the configuration still has the shop, environment
        // and serial number captured here. The message must be addressed to this device, come from
        // another known peer of the same scope, and arrive from an address that peer is known to
        // use. Each failed check throws back into the transport, and a missing listener also
        // throws.
        transport.setMembershipReceiver { message, senderAddress ->
            val currentConfig = requireConfig()
            check(
                currentConfig.localProfile.shopId == config.localProfile.shopId &&
                    currentConfig.localProfile.environment == config.localProfile.environment &&
                    currentConfig.localProfile.sn == config.localProfile.sn,
            ) { "DEVICE_SCOPE_CHANGED" }
            require(
                message.shopId == currentConfig.localProfile.shopId &&
                    message.environment == currentConfig.localProfile.environment &&
                    message.toSn == currentConfig.localProfile.sn,
            )
            require(message.fromSn != currentConfig.localProfile.sn)
            val sender = discoveredPeers[message.fromSn]
                ?: knownPeersBySn[message.fromSn]
                ?: error("MEMBERSHIP_SOURCE_NOT_DISCOVERED")
            require(
                isSameSyncScope(currentConfig.localProfile, sender.profile) &&
                    isKnownPeerConnectionAddress(sender, senderAddress),
            )
            LanDeviceMembership.validate(message)
            checkNotNull(this.listener).onDeviceMembershipReceived(message)
        }
        // autoInitialize has already opened the transport with its probe profile, so in that case
        // only the advertised profile is updated below.
        if (!transportAlreadyOpen) {
            transport.open(
                localProfile = config.localProfile,
                localLocation = config.localLocation,
                onMessageReceived = ::dispatchIncomingMessage,
            )
        }
        // Always pushed, so an already-open transport advertises the decided role and current
        // fields instead of the probe profile.
        transport.updateLocalDevice(config.localProfile, config.localLocation)
        CoreLogger.i(
            "MasterSlaveSyncManager",
            "initialize isHost=${config.localProfile.isHost}, sn=${config.localProfile.sn}",
        )
        // Runs a non-forced scan, which the schedule may skip.
        if (config.autoDiscoverPeers) {
            discoverPeers()
        }
        return SyncInitResult(
            localProfile = config.localProfile,
            peers = discoveredPeers.values.toList(),
        )
    }

    // Decides this device's role, then initialises. The probe profile never claims host. The
    // canonical profile claims host only when persisted master state matches this environment,
    // shop and serial number, has a positive masterSinceMillis, and the device type can serve as
    // master; a persisted value of 0 therefore yields a non-host.
    fun autoInitialize(
        request: SyncAutoInitRequest,
        listener: SyncEventListener? = null,
        retainedPeers: List<SyncPeer> = emptyList(),
    ): SyncInitResult {
        CoreSyncEnvironment.requireValid(request.environment)
        val probeProfile = request.toProbeProfile().copy(isHost = false)
        val canonicalProfile = probeProfile.copy(
            isHost = request.persistedMasterState.let { masterState ->
                masterState != null &&
                    masterState.environment == request.environment &&
                    masterState.shopId == request.shopId &&
                    masterState.sn == request.sn &&
                    masterState.masterSinceMillis > 0L &&
                    canServeAsMaster(request.deviceType)
            },
        )
        // The transport is owned only for LAN with discovery enabled. Clearing config and decision
        // first makes inbound messages during probing return early. Meanwhile, this temporary
        // listener collects same-scope peers other than this device into transientPeers.
        val ownsTransport = request.autoDiscoverPeers && request.channelType == SyncChannelType.LAN
        val transientPeers = ConcurrentHashMap<String, SyncPeer>()
        if (ownsTransport) {
            this.localConfig = null
            this.latestRoleDecision = null
            transport.setPeerDiscoveredListener { peer ->
                if (peer.profile.sn != request.sn && isSameSyncScope(probeProfile, peer.profile)) {
                    transientPeers[peer.profile.sn] = peer
                }
            }
            transport.open(probeProfile, request.localLocation, ::dispatchIncomingMessage)
        }
        // Any failure, errors included, closes a transport this call opened before rethrowing.
        try {
            val discovered = if (request.autoDiscoverPeers) {
                locator.discoverPeers(probeProfile, request.localLocation)
            } else {
                emptyList()
            }
            recordDirectDiscovery(discovered, request.environment)
            // discovered comes first, so distinctBy keeps the locator's copy over passive or
            // retained copies of the same serial number; peers from other environments are
            // dropped.
            val candidates = (discovered + transientPeers.values + retainedPeers)
                .filter { it.profile.environment == request.environment }
                .distinctBy { it.profile.sn }
            val coordinatingCandidates = candidates
                .filter { canCoordinateShopCredentials(canonicalProfile, it.profile) }
            // discoveryConfirmed is true only when discovery was requested and the locator reports
            // success; a null result counts as unconfirmed.
            val decision = roleResolver.resolve(request, coordinatingCandidates).copy(
                discoveryConfirmed = request.autoDiscoverPeers &&
                    locator.discoverySucceeded == true,
            )
            latestRoleDecision = decision
            // autoDiscoverPeers = false avoids a second scan, and transportAlreadyOpen matches
            // whether the transport was opened above.
            val initResult = initializeTransport(
                config = SyncInitConfig(
                    localProfile = decision.localProfile,
                    localLocation = request.localLocation,
                    autoDiscoverPeers = false,
                ),
                listener = listener,
                transportAlreadyOpen = ownsTransport,
            )
            // Registers the scan just done with the schedule; the returned value is ignored.
            if (request.autoDiscoverPeers) discoveryScanSchedule.tryStart(elapsedRealtimeMillis(), manual = true)
            // Combines the resolved peers with candidates that cannot receive business messages,
            // so devices that only need to be visible are kept; the first copy per serial number
            // wins.
            val authenticatedPeers = (
                decision.peers +
                    candidates.filterNot { canReceiveBusinessMessages(it.profile) }
                )
                .distinctBy { it.profile.sn }
            applyDiscoveredPeers(normalizeMasterState(authenticatedPeers))
            registerInitialGenerationRepairPeers(candidates)
            val visiblePeers = getPeers()
            val currentConfig = requireConfig()
            val selectedMaster = selectMasterPeer(visiblePeers)
            // Rebuilt after normalisation because normalizeMasterState may have changed the local
            // host flag and the peers' host state.
            latestRoleDecision = latestRoleDecision?.copy(
                localProfile = currentConfig.localProfile,
                peers = visiblePeers,
                selectedMasterPeer = selectedMaster,
                reason = resolveCurrentDecisionReason(selectedMaster),
                ready = resolveCurrentReady(selectedMaster),
            )
            notifyRoleDecisionChanged()
            return initResult.copy(
                localProfile = currentConfig.localProfile,
                peers = visiblePeers,
            )
        } catch (error: Throwable) {
            if (ownsTransport) transport.close()
            throw error
        }
    }

    // Runs a scheduled scan and returns all visible peers.
    fun discoverPeers(): List<SyncPeer> = discoverPeers(force = false, directOnly = false)

    // Runs a forced scan and returns only the peers that scan found directly.
    fun refreshPeers(): List<SyncPeer> = discoverPeers(force = true, directOnly = true)

    // Runs an unforced scan and returns only directly found peers.
    fun discoverPeersForRecovery(): List<SyncPeer> =
        discoverPeers(force = false, directOnly = true)

    // Runs a forced direct scan that counts only when the local HMAC key id equals the master's.
    // Returns true only if that scan saw the same master serial number as host, with the same
    // masterSinceMillis and key id. A key mismatch yields an empty scan and false.
    internal fun announceBootstrapCredentials(master: SyncPeer): Boolean {
        val expected = master.profile
        val confirmPeers = discoverPeers(
            force = true,
            directOnly = true,
            requiredHmacKeyId = expected.businessHmacKeyId,
        )
        return confirmPeers.any { confirmed ->
            confirmed.profile.sn == expected.sn &&
                confirmed.profile.isHost == true &&
                confirmed.profile.masterSinceMillis == expected.masterSinceMillis &&
                confirmed.profile.businessHmacKeyId == expected.businessHmacKeyId
        }
    }

    // Single-flight scan. Under discoveryLock, a caller either joins a running scan or starts one.
    // It returns early when there is no config, when a required key id differs from the local one,
    // or with cached peers when the schedule refuses. The starter scans outside the lock and
    // always releases its latch in finally.
    private fun discoverPeers(
        force: Boolean,
        directOnly: Boolean,
        requiredHmacKeyId: String? = null,
        allowOldScanRetry: Boolean = true,
    ): List<SyncPeer> {
        val currentConfig: SyncInitConfig?
        val discoveryLatch: CountDownLatch?
        val runningLatch: CountDownLatch?
        val requiredScanWasNotVisible: Boolean
        synchronized(discoveryLock) {
            val configurationCandidate = localConfig ?: return emptyList()
            if (
                requiredHmacKeyId != null &&
                configurationCandidate.localProfile.businessHmacKeyId != requiredHmacKeyId
            ) {
                return emptyList()
            }
            runningLatch = activeDiscoveryLatch
            if (runningLatch != null) {
                // The running scan used another key id, so its results cannot confirm the required
                // key.
                requiredScanWasNotVisible = requiredHmacKeyId != null &&
                    activeDiscoveryHmacKeyId != requiredHmacKeyId
                currentConfig = null
                discoveryLatch = null
            } else {
                if (!discoveryScanSchedule.tryStart(elapsedRealtimeMillis(), force)) {
                    return if (directOnly) {
                        lastDirectDiscoveryPeers
                    } else {
                        getPeers()
                    }
                }
                lastDirectDiscoveryPeers = emptyList()
                discoveryLatch = CountDownLatch(1)
                activeDiscoveryLatch = discoveryLatch
                activeDiscoveryHmacKeyId = configurationCandidate.localProfile.businessHmacKeyId
                currentConfig = configurationCandidate
                requiredScanWasNotVisible = false
            }
        }
        // A waiter blocks for at most 3 s. With a required key, it retries once after the other
        // scan completes (allowOldScanRetry false stops further retries) and returns empty on
        // timeout. directOnly waiters get the last direct result only if the scan completed; other
        // waiters get the current peers either way.
        if (currentConfig == null || discoveryLatch == null) {
            // Another scan is running: wait for it outside the lock.
            CoreLogger.i(
                "DeviceDiscoveryTrace",
                "manager_wait_running_scan force=$force",
            )
            val completed = runningLatch?.await(3_000, TimeUnit.MILLISECONDS) == true
            if (requiredScanWasNotVisible) {
                return if (completed && allowOldScanRetry) {
                    discoverPeers(
                        force = force,
                        directOnly = directOnly,
                        requiredHmacKeyId = requiredHmacKeyId,
                        allowOldScanRetry = false,
                    )
                } else {
                    emptyList()
                }
            }
            return if (directOnly) {
                if (completed) synchronized(discoveryLock) {
                    lastDirectDiscoveryPeers
                } else {
                    emptyList()
                }
            } else {
                getPeers()
            }
        }
        try {
            CoreLogger.i(
                "DeviceDiscoveryTrace",
                "manager_scan_start force=$force local=${currentConfig.localProfile.sn} " +
                    "shop=${currentConfig.localProfile.shopId} " +
                    "address=${currentConfig.localLocation.address}:${currentConfig.localLocation.port}",
            )
            // A listener-recovery failure is logged and the scan continues; cancellation is
            // rethrown.
            try {
                transport.recoverListeners()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                CoreLogger.e(
                    "MasterSlaveSyncManager",
                    "\u5c40\u57df\u7f51\u76d1\u542c\u6062\u590d\u5931\u8d25 sn=${currentConfig.localProfile.sn} shopId=${currentConfig.localProfile.shopId}",
                    error,
                )
            }
            // A locator failure marks the decision unconfirmed and notifies before rethrowing; the
            // finally block still releases the latch.
            val discovered = runCatching {
                locator.discoverPeers(
                    currentConfig.localProfile,
                    currentConfig.localLocation,
                )
            }.getOrElse { error ->
                latestRoleDecision = latestRoleDecision?.copy(
                    discoveryConfirmed = false,
                )
                notifyRoleDecisionChanged()
                throw error
            }
            // Shop observations and direct discovery are recorded first, then peers that moved to
            // another shop are purged from the caches. Only after that are fresh results merged
            // over the cached peers, with the scan's copy winning per serial number.
            discovered.forEach { observePeerShop(currentConfig.localProfile, it) }
            recordDirectDiscovery(discovered)
            removeCachedPeersMovedToOtherShop(currentConfig.localProfile.shopId, discovered)
            val authenticatedPeers = (discovered + discoveredPeers.values)
                .distinctBy { it.profile.sn }
            applyDiscoveredPeers(normalizeMasterState(authenticatedPeers))
            registerInitialGenerationRepairPeers(discovered)

            val peers = getPeers()
            // Taken from the normalised visible list, so direct results carry the normalised host
            // state and omit peers dropped for having no route.
            val directPeerSns = discovered.mapTo(linkedSetOf()) { it.profile.sn }
            val directPeers = peers.filter { it.profile.sn in directPeerSns }
            var result = if (directOnly) directPeers else peers
            val activeConfig = localConfig
            // If the manager was released during the scan, all peers are returned and no decision
            // is published.
            if (activeConfig != null) {
                val masterPeer = selectMasterPeer(peers)
                latestRoleDecision = latestRoleDecision?.copy(
                    localProfile = activeConfig.localProfile,
                    peers = peers,
                    selectedMasterPeer = masterPeer,
                    reason = resolveCurrentDecisionReason(masterPeer),
                    ready = resolveCurrentReady(masterPeer),
                    discoveryConfirmed = locator.discoverySucceeded == true,
                )
                // Published under the lock because waiting callers read it there.
                synchronized(discoveryLock) { lastDirectDiscoveryPeers = directPeers }
                notifyRoleDecisionChanged()
                CoreLogger.i(
                    "MasterSlaveSyncManager",
                    "discover peers count=${peers.size}, localSn=${activeConfig.localProfile.sn}",
                )
                CoreLogger.i(
                    "DeviceDiscoveryTrace",
                    "manager_scan_finish force=$force local=${activeConfig.localProfile.sn} " +
                        "rawPeers=${discovered.size} visiblePeers=${peers.size} sns=${peers.joinToString { it.profile.sn }}",
                )
            } else {
                result = peers
            }
            return result
        } finally {
            // Only this scan's latch is cleared, and countDown always runs, so waiters wake even
            // when the scan threw.
            synchronized(discoveryLock) {
                if (activeDiscoveryLatch === discoveryLatch) {
                    activeDiscoveryLatch = null
                    activeDiscoveryHmacKeyId = null
                }
                discoveryLatch.countDown()
            }
        }
    }

    /**
     * 把本机地址更新到 transport 和本地配置。
     */
    fun updateLocalLocation(location: SyncDeviceLocation): Boolean {
        // Requires initialisation and returns false for an identical location. The config is
        // updated first. A different channel or port closes and reopens the transport,
        // reinstalling the same discovery handler that initializeTransport installs.
        val current = requireConfig()
        if (current.localLocation == location) return false
        val sameTransport = current.localLocation.channel == location.channel &&
            current.localLocation.port == location.port
        localConfig = current.copy(localLocation = location)
        if (sameTransport) {
            // 通道和端口未变时只更新服务地址，避免关闭并重新绑定本机监听端口。
            transport.updateLocalDevice(current.localProfile, location)
        } else {
            transport.close()
            transport.setPeerDiscoveredListener { peer ->
                synchronized(discoveryLock) {
                    val previous = discoveredPeers[peer.profile.sn]
                    discoveryScanSchedule.notePeerChanged(
                        changed = previous != peer,
                        nowElapsedMillis = elapsedRealtimeMillis(),
                    )
                }
                registerTransportDiscoveredPeer(peer)
            }
            transport.open(current.localProfile, location, ::dispatchIncomingMessage)
        }
        CoreLogger.i(TAG, "update local location sn=${current.localProfile.sn}, address=${location.address}")
        return true
    }

    /**
     * 向指定设备发送单条消息，按交互优先级发送。
     */
    fun sendToPeer(
        peerSn: String,
        payload: SyncPayload,
        validateBeforeSend: () -> Unit = {},
    ): Boolean {
        // Uses the interactive gate and its 3 s default budget unless the first payload's kind
        // selects another gate.
        return sendPayloadSequenceToPeer(
            peerSn,
            sequenceOf(payload),
            interactive = true,
            validateBeforeSend = validateBeforeSend,
        )
    }

    /**
     * 批量发送多条消息。
     */
    fun sendPayloadsToPeer(peerSn: String, payloads: List<SyncPayload>): Boolean {
        // Uses the default background gate with a 30 s budget unless the first payload's kind
        // selects another gate.
        return sendPayloadSequenceToPeer(peerSn, payloads.asSequence())
    }

    /**
     * 更新本机营业数据安全协议版本和 HMAC 密钥标识，并通知 transport。
     */
    fun updateLocalBusinessDataSecurity(protocolVersion: Int, hmacKeyId: String) {
        // Throws IllegalArgumentException for a non-positive version. It does nothing when
        // uninitialised or when both values are unchanged. Config and decision change together
        // under leaderFenceLock so fence readers never see one without the other; the transport is
        // updated after the lock is released.
        require(protocolVersion > 0) { "营业数据安全协议版本无效" }
        val updatedConfig = synchronized(leaderFenceLock) {
            val current = localConfig ?: return
            if (
                current.localProfile.businessProtocolVersion == protocolVersion &&
                current.localProfile.businessHmacKeyId == hmacKeyId
            ) return
            val profile = current.localProfile.copy(
                businessProtocolVersion = protocolVersion,
                businessHmacKeyId = hmacKeyId,
            )
            val next = current.copy(localProfile = profile)
            localConfig = next
            latestRoleDecision = latestRoleDecision?.copy(localProfile = profile)
            next
        }
        transport.updateLocalDevice(updatedConfig.localProfile, updatedConfig.localLocation)
        CoreLogger.i(TAG, "business credentials updated keyId=$hmacKeyId, sn=${updatedConfig.localProfile.sn}")
    }

    // KDS 工作范围变化时更新本机资料并通知 transport。
    fun updateLocalKdsWork(responsibilities: Set<KdsWorkResponsibility>, stalls: Set<Long>) {
        // Same pattern as the security update: no-op when uninitialised or unchanged, config and
        // decision swapped under leaderFenceLock, transport updated outside it.
        val updated = synchronized(leaderFenceLock) {
            val current = localConfig ?: return
            if (
                current.localProfile.kdsWorkResponsibilities == responsibilities &&
                current.localProfile.kdsBoundStallIds == stalls
            ) return
            val profile = current.localProfile.copy(
                kdsWorkResponsibilities = responsibilities,
                kdsBoundStallIds = stalls,
            )
            val next = current.copy(localProfile = profile)
            localConfig = next
            latestRoleDecision = latestRoleDecision?.copy(localProfile = profile)
            next
        }
        transport.updateLocalDevice(updated.localProfile, updated.localLocation)
    }

    /**
     * Streams a sequence of payloads to one peer through a single send gate.
     */
    fun sendPayloadSequenceToPeer(
        peerSn: String,
        payloads: Sequence<SyncPayload>,
        sendTimeoutMillis: Long? = null,
        interactive: Boolean = false,
        validateBeforeSend: () -> Unit = {},
    ): Boolean {
        // Streams payloads to one peer and returns the gate's result. It returns false without
        // sending in these cases: the manager is uninitialised, the peer is unknown, or the first
        // payload needs an equal app version the peer lacks. It also returns false when the peer
        // is out of scope, cannot receive business messages, or (except for credentials bootstrap)
        // has incompatible data security. An empty sequence returns true once the peer is found.
        val current = localConfig ?: run {
            CoreLogger.w(TAG, "send skipped because sync manager is not initialized, sn=$peerSn")
            return false
        }
        // Only the first payload is peeked. Its kind decides bootstrap handling, the up-front
        // version check, and the gate for the whole sequence.
        val iterator = payloads.iterator()
        val firstPayload = if (iterator.hasNext()) iterator.next() else null
        val bootstrapCredentials = firstPayload?.isCredentialsBootstrapPayload() == true
        // Credentials bootstrap requires getPeerForCredentialRepair to approve the target, which
        // in turn needs a ready decision and a local POS.
        if (bootstrapCredentials && getPeerForCredentialRepair(peerSn) == null) return false
        // Bootstrap-only peers are used only for bootstrap payloads; any other payload needs a
        // currently discovered peer.
        val peer = discoveredPeers[peerSn] ?: credentialBootstrapPeers[peerSn]?.takeIf {
            bootstrapCredentials
        } ?: run {
            if (shouldLogMissingPeer(peerSn)) {
                CoreLogger.w(TAG, "peer not found, sn=$peerSn")
            }
            return false
        }
        if (firstPayload == null) return true
        // Later payloads get the same check while being signed. There, a mismatch throws inside
        // the transport call, and the send returns false.
        if (
            firstPayload.requiresSameAppVersion() &&
            !hasSameAppVersion(current.localProfile, peer.profile)
        ) {
            CoreLogger.w(
                TAG,
                "APP版本不一致，停止本设备营业传输 local=${current.localProfile} target=$peer payload=$firstPayload"
            )
            return false
        }
        if (
            !canReceiveBusinessMessages(peer.profile) ||
            !isSameSyncScope(current.localProfile, peer.profile) ||
            (!bootstrapCredentials &&
                !isBusinessDataSecurityCompatible(current.localProfile, peer.profile))
        ) return false
        // The first payload was already taken from the iterator; put it back in front of the rest.
        val nonEmptyPayloads = sequence {
            yield(firstPayload)
            yieldAll(iterator)
        }
        var transportSent = 0
        var finalAddress = peer.location.address
        // Lazy, so each provider is called at most once per call, and only if a payload of its
        // kind is actually signed.
        val businessSecurity by lazy { businessSecurityProvider(current.localProfile.shopId) }
        val controlSecurity by lazy { controlSecurityProvider(current.localProfile.shopId) }
        // Payloads are signed lazily, one at a time, as the transport pulls them.
        val outgoing = nonEmptyPayloads.map { payload ->
            if (payload.requiresSameAppVersion() && !hasSameAppVersion(current.localProfile, peer.profile)) {
                error("APP版本不一致 local=${current.localProfile} target=$peer payload=$payload")
            }
            // Counts payloads that passed the version check and were pulled for signing; the count
            // feeds logs and metrics.
            transportSent += 1
            // 按 payload 类型选择营业或控制安全凭据签名。
            val signed = SyncMessage(
                fromSn = current.localProfile.sn,
                shopId = current.localProfile.shopId,
                toSn = peer.profile.sn,
                payload = payload,
                environment = current.localProfile.environment,
            ).let {
                BusinessDataTransportAuthenticator.sign(
                    it,
                    if (payload.requiresSameAppVersion()) businessSecurity else controlSecurity
                )
            }
            signed
        }
        // LAN transport 在对端的候选地址间发送，并记录实际连接的地址。
        val sendSigned: (Long) -> Boolean = { given ->
            validateBeforeSend()
            try {
                // validateBeforeSend runs once before this try, so its exception leaves sendSigned
                // instead of becoming false. Transport exceptions are logged and turned into
                // false.
                val transport = transport
                if (transport is LanSyncTransport) {
                    transport.sendSequenceToLocations(
                        targets = peerConnectionLocations(peer),
                        messages = outgoing,
                        timeoutMillis = given,
                        onConnected = {
                            finalAddress = it.address
                            peerConnectionRoutes.connected(peer, it.address)
                        },
                        validateBeforeConnect = validateBeforeSend,
                    )
                } else {
                    transport.sendSequence(peer.location, outgoing, given)
                }
            } catch (e: Exception) {
                CoreLogger.e(
                    TAG,
                    "send failed with exception local=${current.localProfile.sn}, target=$peerSn, count=$transportSent",
                    e
                )
                false
            }
        }
        // Master election and recovery control commands go through the maintenance gate.
        val payloadControlCommand = firstPayload?.type == SyncPayloadType.COMMAND &&
            firstPayload.body.startsWith(CONTROL_COMMAND_PREFIX) &&
            runCatching {
                // Unparseable JSON counts as not a maintenance command. For example, an action of
                // PING selects the maintenance gate, while APP_UPDATE_CHUNK with the same prefix
                // counts only as control.
                JSONObject(firstPayload.body.removePrefix(CONTROL_COMMAND_PREFIX)).optString("action") in
                    setOf(
                        "RESERVE_MASTER", "PENDING_REPORTS", "COMMIT_MASTER", "RECOVER_MASTER_PENDING",
                        "RELEASE_MASTER", "SET_LOCAL_MASTER", "PING", "REFRESH_DB",
                    )
            }.getOrDefault(false)
        val firstBusinessType = firstPayload
            ?.takeIf { it.type == SyncPayloadType.DATA }
            ?.body?.let(BusinessMessageCodec::peekBusinessTypeName)
        // DATABASE_BOOTSTRAP is both maintenance and control. Maintenance is checked first in the
        // gate choice, so it goes through the maintenance gate.
        val bootstrapDataPayload = firstBusinessType == "DATABASE_BOOTSTRAP"
        val controlPayload = firstPayload?.type == SyncPayloadType.ACK ||
            firstPayload?.type == SyncPayloadType.HEARTBEAT ||
            (
                firstPayload?.type == SyncPayloadType.COMMAND &&
                    firstPayload.body.startsWith(CONTROL_COMMAND_PREFIX)
                ) ||
            firstBusinessType in setOf(
                "DEVICE_HEARTBEAT",
                "DEVICE_HEARTBEAT_ACK",
                "BUSINESS_MESSAGE_ACK",
                "STAFF_SESSION_HEARTBEAT",
                "DATABASE_BOOTSTRAP",
            )
        val sendMaintenancePayload = payloadControlCommand || bootstrapDataPayload
        // Precedence is heartbeat ACK, heartbeat, maintenance, control, interactive, then the
        // default gate. An interactive send of a PING command therefore still uses the maintenance
        // gate.
        val gate = if (
            firstBusinessType == "DEVICE_HEARTBEAT_ACK"
        ) {
            // 心跳 ACK 使用独立的发送门，不排在本设备出站心跳之后。
            heartbeatAckSendGate
        } else if (
            firstBusinessType == "DEVICE_HEARTBEAT" ||
            firstPayload?.type == SyncPayloadType.HEARTBEAT
        ) {
            heartbeatSendGate
        } else if (sendMaintenancePayload) {
            maintenanceSendGate
        } else if (controlPayload) {
            controlSendGate
        } else if (interactive) {
            interactiveSendGate
        } else {
            targetSendGate
        }
        // nanoTime measures the whole send, including the wait for the gate.
        val startedAt = System.nanoTime()
        var sent = false
        // Without an explicit timeout, control, maintenance and interactive sends get 3 s and
        // background sequences get 30 s. sent becomes true once the gate runs the block, which
        // lets the metrics tell a busy gate from a transport failure.
        val acquired = gate.runWithinBudget(
            targetSn = peerSn,
            timeoutMillis = sendTimeoutMillis
                ?: if (controlPayload || sendMaintenancePayload || interactive) {
                    CONTROL_COMMAND_TIMEOUT_MILLIS
                } else {
                    SIGNED_PAYLOAD_SEQUENCE_TIMEOUT_MILLIS
                },
            validateWaiting = validateBeforeSend,
        ) { budget ->
            sent = true
            sendSigned(budget)
        }
        // Metrics are recorded only for the LAN transport. failureReason is filled in even on
        // success and describes a failure only when success is false.
        if (transport is LanSyncTransport) {
            // 未拿到发送门时记为 SEND_GATE_BUSY，已进入传输则记为 TRANSPORT_FAILED。
            LanLinkHealthMetrics.recordSend(
                shopId = current.localProfile.shopId,
                localSn = current.localProfile.sn,
                peerSn = peerSn,
                address = finalAddress,
                durationMillis = ((System.nanoTime() - startedAt) / 1_000_000L).coerceAtLeast(0L),
                success = acquired,
                frameCount = transportSent,
                failureReason = if (sent) "TRANSPORT_FAILED" else "SEND_GATE_BUSY",
            )
        }
        // The limiter returns null while warnings for this target are being suppressed.
        if (!acquired) {
            // 发送失败日志按目标限流。
            sendFailureLogLimiter.record(peerSn)?.let { permit ->
                CoreLogger.w(
                    TAG,
                    "send temporarily unavailable local=${current.localProfile.sn}, target=$peerSn, count=$transportSent, suppressed=${permit.suppressedCount}"
                )
            }
        }
        return acquired
    }

    /**
     * 向指定设备发送成员变更通知。
     *
     * 目标设备未知、不在同一同步作用域或未声明成员管理能力时返回 false。
     */
    fun sendDeviceMembership(
        peerSn: String,
        payload: SyncPayload,
    ): Boolean {
        // Payloads other than DEVICE_LIST_CHANGED business data return false without any network
        // call. The missing-DEVICE_DIRECTORY_V1 warning is logged once per serial number, and the
        // set entry is cleared once the capability appears. Failures are logged with the body.
        // Cancellation and non-timeout interruptions are rethrown; timeouts and other exceptions
        // return false.
        val config = localConfig ?: return false

        // 只有 DEVICE_LIST_CHANGED 业务消息走成员管理通道。
        if (
            payload.type == SyncPayloadType.DATA &&
            BusinessMessageCodec.peekBusinessTypeName(payload.body) == "DEVICE_LIST_CHANGED"
        ) {
            val peer =
                discoveredPeers[peerSn] ?: knownPeersBySn[peerSn] ?: return false
            if (!isSameSyncScope(config.localProfile, peer.profile)) {
                return false
            }
            if (SyncDeviceCapability.DEVICE_DIRECTORY_V1 !in peer.profile.capabilities) {
                if (unsupportedMembershipPeers.add(peerSn)) {
                    CoreLogger.w(
                        "MasterSlaveSyncManager",
                        "设备未声明成员管理能力，保留成员记录等待其更新 " +
                                "sn=$peerSn shopId=${peer.profile.shopId} " +
                                "capabilities=${peer.profile.capabilities}",
                    )
                }
                return false
            }
            unsupportedMembershipPeers.remove(peerSn)
            val message =
                SyncMessage(
                    fromSn = config.localProfile.sn,
                    shopId = config.localProfile.shopId,
                    toSn = peerSn,
                    payload = payload,
                    environment = config.localProfile.environment,
                )
            return try {
                LanDeviceMembership.send(
                    target = peer,
                    message = message,
                    locations = peerConnectionLocations(peer),
                    validateScope = {
                        val current = requireConfig()
                        if (current.localProfile.shopId != config.localProfile.shopId ||
                            current.localProfile.environment != config.localProfile.environment ||
                            current.localProfile.sn != config.localProfile.sn
                        ) {
                            error("DEVICE_SCOPE_CHANGED")
                        }
                    },
                    onConnected = { peerConnectionRoutes.connected(peer, it) },
                )
            } catch (e: Exception) {
                CoreLogger.e(
                    "MasterSlaveSyncManager",
                    "成员通知失败 target=$peerSn shopId=${message.shopId} body=${payload.body}",
                    e,
                )
                if (e is CancellationException) throw e
                if (e is InterruptedIOException && e !is SocketTimeoutException) {
                    throw e
                }
                false
            }
        }
        return false
    }

    /**
     * 广播消息到所有可接收业务消息的设备。
     *
     * @return 成功发送数量
     */
    fun broadcast(payload: SyncPayload): Int = getBusinessPeers().count { peer -> sendToPeer(peer.profile.sn, payload) }

    /**
     * 获取当前已发现设备列表的快照。
     */
    @get:JvmName("peerList")
    val peers: List<SyncPeer>
        get() = discoveredPeers.values.toList()

    // Returns a snapshot copy of the discovered peers, not filtered by scope or security.
    fun getPeers(): List<SyncPeer> = peers

    /** Same as [getBusinessPeers]. */
    @get:JvmName("businessPeerList")
    val businessPeers: List<SyncPeer>
        get() = getBusinessPeers()

    /** Every peer ever seen in this shop, reachable now or not. */
    internal val knownPeers: List<SyncPeer>
        get() = knownPeersBySn.values.toList()

    // Returns the last published decision, which a concurrent update may replace right after.
    fun getLatestRoleDecision(): SyncRoleDecision? = latestRoleDecision

    /** 获取可接收业务消息、同店且业务数据安全策略兼容的已发现设备。 */
    fun getBusinessPeers(): List<SyncPeer> {
        // Empty until initialised. Unlike hasPeer, this also requires compatible data security.
        val localProfile = localConfig?.localProfile ?: return emptyList()
        return discoveredPeers.values.filter { peer ->
            canReceiveBusinessMessages(peer.profile) &&
                isSameSyncScope(localProfile, peer.profile) &&
                isBusinessDataSecurityCompatible(localProfile, peer.profile)
        }
    }

    /** 返回已知设备列表的快照。 */
    fun getKnownPeers(): List<SyncPeer> = knownPeers

    /** 返回该设备的候选连接地址。 */
    internal fun peerConnectionLocations(peer: SyncPeer): List<SyncDeviceLocation> =
        peerConnectionRoutes.locations(peer)

    /** 只接受可用的发现地址或已学习到的连接地址。 */
    internal fun isKnownPeerConnectionAddress(
        peer: SyncPeer,
        address: String,
    ): Boolean =
        (address == peer.location.address && LanLocationMetadata.isUsableLocation(peer.location)) ||
            peerConnectionRoutes.contains(peer, address)

    /**
     * 从已知设备中提名同店主设备，仅作为首次启动重连候选。
     */
    internal fun knownMasterForBootstrap(): SyncPeer? {
        // Chooses from the reconnect ledger, so the returned peer may currently be offline; among
        // qualifying hosts, the largest masterSinceMillis wins.
        val localProfile = localConfig?.localProfile ?: return null
        return knownPeersBySn.values
            .filter { peer ->
                peer.profile.isHost == true &&
                    peer.profile.deviceType.canHoldLeaderAuthority() &&
                    canReceiveBusinessMessages(peer.profile) &&
                    isSameSyncScope(localProfile, peer.profile) &&
                    canCoordinateShopCredentials(localProfile, peer.profile)
            }
            .maxWithOrNull(MASTER_PEER_COMPARATOR)
    }

    /**
     * 从发现视图和可重连账本中同步移除设备，并刷新角色决策。
     */
    fun forgetPeer(sn: String): Boolean {
        // Refuses blank serial numbers and this device. The return value reports whether a live or
        // ledger record existed before removal. Activity, presence and bootstrap entries are
        // cleared regardless, and the role decision is refreshed.
        if (sn.isBlank() || sn == localConfig?.localProfile?.sn) return false

        val removedLiveRecord = discoveredPeers.containsKey(sn) || knownPeersBySn.containsKey(sn)

        devicePresenceFailureLog.finish(sn, "设备资料已移除，结束记录")
        synchronized(peerActivityLock) {
            lastMissingPeerWarningAtBySn.remove(sn)
            lastDirectDiscoveryAtBySn.remove(sn)
        }
        devicePresenceAt.remove(sn)
        discoveredPeers = discoveredPeers.filterKeys { it != sn }
        knownPeersBySn = knownPeersBySn.filterKeys { it != sn }
        credentialBootstrapPeers = credentialBootstrapPeers.filterKeys { it != sn }
        refreshCurrentRoleDecision()
        return removedLiveRecord
    }

    /** 返回最近一次直接发现该设备距离当前墙钟的毫秒数；没有直接发现记录时返回 null。 */
    fun getDirectDiscoveryAgeMillis(
        sn: String,
        nowMillis: Long = wallClockMillis(),
    ): Long? {
        // Negative differences are clamped to 0; for example, a discovery at 7 000 read at 10 000
        // gives 3 000. Records older than 120 s are pruned whenever recordDirectDiscovery runs,
        // after which this returns null.
        if (sn.isBlank()) return null
        return synchronized(peerActivityLock) {
            lastDirectDiscoveryAtBySn[sn]?.let { (nowMillis - it).coerceAtLeast(0L) }
        }
    }

    /**
     * 从发现列表移除指定对端，并让其连接路线等待重新发现。
     */
    fun markPeerOffline(sn: String): Boolean {
        // Only currently discovered peers can be marked, and the ledger entry in knownPeersBySn
        // stays. The remaining peers are normalised again, which can change the elected master or
        // demote this device, and the decision is republished. Returns true even if a release
        // raced in after the removal.
        if (sn.isBlank() || localConfig == null || !discoveredPeers.containsKey(sn)) {
            return false
        }

        synchronized(peerActivityLock) {
            lastMissingPeerWarningAtBySn.remove(sn)
        }
        discoveredPeers = discoveredPeers.filterKeys { it != sn }
        peerConnectionRoutes.rediscover(sn)
        applyDiscoveredPeers(normalizeMasterState(discoveredPeers.values.toList()))

        val peers = this.peers
        val config = localConfig ?: return true
        val selectedMaster = selectMasterPeer(peers)
        latestRoleDecision =
            latestRoleDecision?.copy(
                localProfile = config.localProfile,
                peers = peers,
                selectedMasterPeer = selectedMaster,
                reason = resolveCurrentDecisionReason(selectedMaster),
                ready = resolveCurrentReady(selectedMaster),
            )
        notifyRoleDecisionChanged()

        val localIsHost = config.localProfile.isHost
        val currentPeerCount = peers.size
        CoreLogger.w(
            "MasterSlaveSyncManager",
            "peer marked offline sn=$sn, localIsHost=$localIsHost, peers=$currentPeerCount",
        )
        return true
    }

    /**
     * 判断设备是否在当前发现列表里且可接收本店业务消息。
     */
    fun hasPeer(sn: String): Boolean {
        // Checks scope and the ability to receive business messages but, unlike getBusinessPeers,
        // not data security compatibility.
        if (sn.isBlank()) {
            return false
        }
        val config = localConfig ?: return false
        val localProfile = config.localProfile ?: return false
        val peer = discoveredPeers[sn] ?: return false
        val profile = peer.profile ?: return false

        return canReceiveBusinessMessages(profile) && isSameSyncScope(localProfile, profile)
    }

    /**
     * 按对端心跳更新其主设备标记与角色代际；心跳无效或未带来变化时返回 false。
     */
    fun applyPeerRoleHeartbeat(
        sn: String,
        isHost: Boolean?,
        deviceType: SyncDeviceType,
        roleRevision: Long,
    ): Boolean {
        // Rejects unknown, local or out-of-scope senders, a changed device type, a null host flag,
        // and host claims from device types that cannot lead. A host must send a positive
        // revision, and non-hosts are stored with 0. An unchanged host flag needs a strictly newer
        // revision: host 500 after host 500 is ignored, while 600 is applied.
        val config = localConfig ?: return false
        val peer = discoveredPeers[sn] ?: return false
        if (sn.isBlank() ||
            sn == config.localProfile.sn ||
            peer.profile.deviceType != deviceType ||
            !canReceiveBusinessMessages(peer.profile) ||
            !isSameSyncScope(config.localProfile, peer.profile) ||
            isHost == null ||
            (isHost == true && !deviceType.canHoldLeaderAuthority())
        ) {
            return false
        }

        val previousProfile = peer.profile
        // 非主设备的角色代际固定为 0；主设备必须携带正的代际。
        val revision =
            if (isHost == true) {
                if (roleRevision <= 0L) return false
                roleRevision
            } else {
                0L
            }
        if (isHost == previousProfile.isHost && revision <= previousProfile.masterSinceMillis) {
            return false
        }
        val updatedPeer =
            peer.copy(
                profile = previousProfile.copy(isHost = isHost, masterSinceMillis = revision),
            )
        applyDiscoveredPeers(
            normalizeMasterState(
                discoveredPeers.values.map { existing ->
                    if (existing.profile.sn == sn) updatedPeer else existing
                },
            ),
        )
        refreshCurrentRoleDecision()

        // Normalisation may override the update. Suppose this peer was the selected master at 600
        // and now reports non-host. If the stamping conditions in normalizeMasterState hold, host
        // at 600 is restored, the profile is unchanged, and false is returned.
        val appliedProfile = discoveredPeers[sn]?.profile ?: return false
        if (appliedProfile == previousProfile) {
            return false
        }
        CoreLogger.i(
            "MasterSlaveSyncManager",
            "apply heartbeat isHost sn=$sn isHost=${appliedProfile.isHost} " +
                "revision=${appliedProfile.masterSinceMillis} localIsHost=${localConfig?.localProfile?.isHost}",
        )
        return true
    }

    /** 返回当前主设备的领导栅栏令牌。 */
    fun currentLeaderFenceToken(): SyncLeaderFenceToken? = currentRoleCoordinatorToken()

    /**
     * 返回展示内容来源主设备的栅栏令牌；广告屏从可发送业务消息的主设备中选取。
     */
    fun currentDisplaySourceFenceToken(): SyncLeaderFenceToken? =
        synchronized(leaderFenceLock) {
            // Display devices take the highest-ranked host among business peers that can lead;
            // other devices use the serving master, which needs a ready decision.
            val localProfile = localConfig?.localProfile ?: return@synchronized null
            if (localProfile.deviceType != SyncDeviceType.AD_DISPLAY) {
                currentServingMasterProfileLocked()?.toServingMasterFenceToken()
            } else {
                getBusinessPeers()
                    .filter { peer ->
                        peer.profile.isHost == true &&
                            peer.profile.deviceType.canHoldLeaderAuthority()
                    }
                    .maxWithOrNull(MASTER_PEER_COMPARATOR)
                    ?.profile
                    ?.toServingMasterFenceToken()
            }
        }

    /** 返回当前负责角色协调的主设备栅栏令牌。 */
    fun currentRoleCoordinatorToken(): SyncLeaderFenceToken? =
        synchronized(leaderFenceLock) {
            // Returns the token of the serving master, local or remote, or null when none
            // qualifies.
            currentServingMasterProfileLocked()?.toServingMasterFenceToken()
        }

    /**
     * 校验角色协调来源：来源须为远端的当前服务主机，且令牌与当前租约一致。
     */
    fun requireValidatedRoleCoordinatorAuthority(
        token: SyncLeaderFenceToken?,
        sourceSn: String
    ): GoodsInventoryWriteAuthority.ServingMaster = synchronized(leaderFenceLock) {
        // Checks run in order. A serving master must exist, the token must equal its lease, and
        // the source must be this device or a discovered in-scope peer that can receive business
        // messages. Finally, the source must be that master while this device is not. Each failure
        // throws SyncLeaderFenceRejectedException with its reason; when this device is the master,
        // even its own serial number is rejected as source.
        val config = requireConfig()
        val activeProfile = currentServingMasterProfileLocked()
            ?: throw SyncLeaderFenceRejectedException(SyncLeaderFenceRejection.MASTER_UNAVAILABLE)
        val activeToken = activeProfile.toServingMasterFenceToken()
        if (token != activeToken) {
            throw SyncLeaderFenceRejectedException(SyncLeaderFenceRejection.TOKEN_MISMATCH)
        }
        val sourceProfile =
            if (sourceSn == config.localProfile.sn) config.localProfile
            else discoveredPeers[sourceSn]?.profile
        if (sourceProfile == null ||
            !sourceProfile.canReceiveBusinessMessages() ||
            !config.localProfile.isSameSyncScope(sourceProfile)
        ) {
            throw SyncLeaderFenceRejectedException(SyncLeaderFenceRejection.SOURCE_NOT_LEADER_EDGE)
        }
        // 只接受来自远端当前服务主机的协调；本机是主机时不接受自身来源。
        if (sourceSn != activeProfile.sn || config.localProfile.sn == activeProfile.sn) {
            throw SyncLeaderFenceRejectedException(SyncLeaderFenceRejection.SOURCE_NOT_LEADER_EDGE)
        }
        activeToken.toServingMasterAuthority()
    }

    /**
     * 本机是当前服务主机时返回其租约令牌，否则返回 null。
     */
    fun currentLocalLeaderFenceToken(): SyncLeaderFenceToken? = synchronized(leaderFenceLock) {
        // Null when there is no serving master or when it is a remote device.
        currentServingMasterProfileLocked()
            ?.takeIf { it.sn == localConfig?.localProfile?.sn }
            ?.toServingMasterFenceToken()
    }

    /**
     * 在当前正式领导者租约校验通过后执行 block。
     */
    fun <T> withValidatedLeaderFence(
        token: SyncLeaderFenceToken?,
        sourceSn: String,
        block: () -> T
    ): T {
        // The fence is checked under leaderFenceLock, but block runs after that lock is released.
        requireValidatedTransactionFenceAuthority(token = token, sourceSn = sourceSn)
        return block()
    }

    /**
     * 校验事务来源：本机或来源须为当前服务主机，且令牌与当前租约一致。
     */
    fun requireValidatedTransactionFenceAuthority(
        token: SyncLeaderFenceToken?,
        sourceSn: String
    ): GoodsInventoryWriteAuthority.ServingMaster = synchronized(leaderFenceLock) {
        // When this device is the serving master, any source serial number passes; otherwise the
        // source must be the master. The source check comes before the token check, so a wrong
        // source reports SOURCE_NOT_LEADER_EDGE even with a stale token.
        val local = requireConfig().localProfile
        val activeProfile = currentServingMasterProfileLocked()
            ?: throw SyncLeaderFenceRejectedException(SyncLeaderFenceRejection.MASTER_UNAVAILABLE)
        val activeToken = activeProfile.toServingMasterFenceToken()
        val localIsLeader = local.sn == activeProfile.sn
        if (!localIsLeader && sourceSn != activeProfile.sn) {
            throw SyncLeaderFenceRejectedException(SyncLeaderFenceRejection.SOURCE_NOT_LEADER_EDGE)
        }
        if (token != activeToken) {
            throw SyncLeaderFenceRejectedException(SyncLeaderFenceRejection.TOKEN_MISMATCH)
        }
        activeToken.toServingMasterAuthority()
    }

    /**
     * 规划一次切换主机的租约令牌；目标已是当前服务主机时返回其现有令牌。
     *
     * @param validateOrigin 在锁内最先调用，用于校验来源。
     */
    fun planMasterSwitch(
        targetSn: String,
        validateOrigin: () -> Unit
    ): SyncLeaderFenceToken = synchronized(leaderFenceLock) {
        // validateOrigin runs first, inside the lock, and planning changes no state. The epoch is
        // the largest of the wall clock, the current epoch plus one, and 1. With the clock at 1
        // 000 and the current master since 5 000, it is 5 001.
        validateOrigin()
        val config = requireConfig()
        val currentProfile = currentServingMasterProfileLocked()
        if (currentProfile != null && currentProfile.sn == targetSn) {
            return currentProfile.toServingMasterFenceToken()
        }
        // 新纪元不早于墙钟，且严格大于当前主机的 masterSinceMillis。
        val baseEpoch = maxOf(wallClockMillis(), (currentProfile?.masterSinceMillis ?: 0L) + 1L, 1L)
        SyncLeaderFenceToken(
            shopId = config.localProfile.shopId,
            leaderSn = targetSn,
            epoch = baseEpoch,
            leaseId = servingRoleLeaseId(
                shopId = config.localProfile.shopId,
                leaderSn = targetSn,
                revision = baseEpoch
            )
        )
    }

    /**
     * 校验切主提议：令牌须属于本门店、租约号匹配、目标可担任主机，且不落后于当前服务主机。
     */
    fun requireMasterSwitchProposal(
        fence: SyncLeaderFenceToken,
        validateOrigin: () -> Unit
    ): Unit = synchronized(leaderFenceLock) {
        // require failures throw IllegalArgumentException, and the supersession check throws
        // IllegalStateException. The lease id must be the one derived from shop, leader and epoch.
        // The target must be this device or a discovered peer that can lead and receive business
        // messages. Against a current master B at epoch 100, a fence at epoch 100 passes for C or
        // B but not for A.
        validateOrigin()
        val localProfile = requireConfig().localProfile
        val targetProfile =
            if (localProfile.sn == fence.leaderSn) localProfile
            else discoveredPeers[fence.leaderSn]?.profile
        require(
            fence.shopId == localProfile.shopId &&
                fence.epoch > 0L &&
                fence.leaseId == servingRoleLeaseId(
                    fence.shopId,
                    fence.leaderSn,
                    fence.epoch
                ) &&
                targetProfile != null &&
                targetProfile.deviceType.canHoldLeaderAuthority() &&
                localProfile.isSameSyncScope(targetProfile) &&
                (targetProfile.sn == localProfile.sn || targetProfile.canReceiveBusinessMessages())
        ) { "MASTER_SWITCH_INVALID_PROPOSAL fence=$fence local=$localProfile target=$targetProfile" }
        val current = currentServingMasterProfileLocked()
        check(
            current == null ||
                fence.epoch > current.masterSinceMillis ||
                (
                    fence.epoch == current.masterSinceMillis &&
                        fence.leaderSn >= current.sn
                    )
        ) { "MASTER_SWITCH_PROPOSAL_SUPERSEDED fence=$fence current=$current" }
    }

    /**
     * 原子提交目标主机租约；返回 null 表示未提交。
     */
    fun commitMasterSwitch(
        targetSn: String,
        approvedFence: SyncLeaderFenceToken? = null,
        validateOrigin: () -> Unit
    ): SyncLeaderFenceToken? {
        // Commits under leaderFenceLock and notifies after releasing it. Returns null if the
        // target is unknown, out of scope or cannot lead, or if the state update fails. If the
        // target already serves with a positive epoch and any approval matches its lease, the
        // existing token is returned unchanged. validateOrigin runs at entry and again right
        // before state changes.
        val newFence = synchronized(leaderFenceLock) {
            validateOrigin()
            val config = requireConfig()
            // Used only for the success log.
            val oldMasterSn = if (config.localProfile.isHost == true) config.localProfile.sn
            else selectMasterPeer(discoveredPeers.values)?.profile?.sn
            // 目标须为本机，或同一同步范围内可接收业务消息的已发现设备。
            val targetIsLocal = config.localProfile.sn == targetSn
            if (!targetIsLocal) {
                val targetProfile = discoveredPeers[targetSn]?.profile
                if (targetProfile == null ||
                    !targetProfile.canReceiveBusinessMessages() ||
                    !config.localProfile.isSameSyncScope(targetProfile)
                ) {
                    CoreLogger.w(
                        "MasterSlaveSyncManager",
                        "switch master failed because target not found, sn=$targetSn"
                    )
                    return null
                }
            }
            val targetDeviceType = if (targetIsLocal) {
                config.localProfile.deviceType
            } else {
                discoveredPeers[targetSn]?.profile?.deviceType
            }
            if (targetDeviceType?.canHoldLeaderAuthority() != true) {
                CoreLogger.w(
                    "MasterSlaveSyncManager",
                    "switch master failed because target cannot be master, sn=$targetSn"
                )
                return null
            }
            val currentProfile = currentServingMasterProfileLocked()
            val current = currentProfile?.sn == targetSn
            if (current && currentProfile != null && currentProfile.masterSinceMillis > 0L &&
                (approvedFence == null || approvedFence == currentProfile.toServingMasterFenceToken())
            ) {
                validateOrigin()
                return currentProfile.toServingMasterFenceToken()
            }
            // currentEpoch is 0 without a serving master, so any positive approved epoch passes
            // the check below. On an equal epoch the approval needs a strictly greater target
            // serial number, whereas requireMasterSwitchProposal also accepts an equal one.
            val currentEpoch = currentProfile?.masterSinceMillis ?: 0L
            val switchEpoch = approvedFence?.epoch ?: maxOf(
                wallClockMillis(),
                currentEpoch + 1L,
                1L
            )
            // An approval must name this shop and the target and carry the lease id derived from
            // its own fields; otherwise IllegalArgumentException is thrown.
            if (approvedFence != null && (
                    approvedFence.shopId != config.localProfile.shopId ||
                        approvedFence.leaderSn != targetSn ||
                        approvedFence.leaseId != servingRoleLeaseId(
                            approvedFence.shopId,
                            approvedFence.leaderSn,
                            approvedFence.epoch
                        )
                    )
            ) {
                throw IllegalArgumentException(
                    "MASTER_SWITCH_INVALID_APPROVAL approved=$approvedFence local=${config.localProfile}"
                )
            }
            // 已批准的令牌不得落后于当前服务主机的租约。
            check(
                approvedFence == null ||
                    switchEpoch > currentEpoch ||
                    (
                        switchEpoch == currentEpoch &&
                            targetSn > (currentProfile?.sn ?: "")
                        )
            ) { "MASTER_SWITCH_APPROVAL_SUPERSEDED approved=$approvedFence current=$currentProfile" }
            validateOrigin()
            if (!applyMasterSwitchState(targetSn, switchEpoch)) {
                return null
            }
            // Reads back the applied profile so the returned token reflects the stored epoch.
            val applied = requireConfig().localProfile.takeIf { it.sn == targetSn }
                ?: discoveredPeers[targetSn]?.profile
                ?: return null
            applied.toServingMasterFenceToken() to oldMasterSn
        }
        val (committedFence, committedOldMasterSn) = newFence
        notifyRoleDecisionChanged()
        CoreLogger.i(
            "MasterSlaveSyncManager",
            "switch master success oldMaster=$committedOldMasterSn, newMaster=$targetSn, epoch=${committedFence.epoch}"
        )
        return committedFence
    }

    /**
     * 仅当当前仍是刚提议的同一领导者租约时，清空服务态并中止升主。
     */
    // 撤销只能回滚同一未确认租约，不能覆盖提议期间已经存活的新主。
    fun abandonUnconfirmedMaster(
        fence: SyncLeaderFenceToken,
        validateOrigin: () -> Unit
    ) {
        val abandoned = synchronized(leaderFenceLock) {
            validateOrigin()
            // currentLocalLeaderFenceToken takes leaderFenceLock again; JVM monitors are
            // reentrant, so this does not block.
            if (currentLocalLeaderFenceToken() != fence) return@synchronized false
            updateLocalRole(isHost = false, masterSinceMillis = 0L)
            latestRoleDecision = latestRoleDecision?.copy(
                localProfile = requireConfig().localProfile,
                selectedMasterPeer = null,
                reason = SyncRoleDecisionReason.NO_MASTER_FOUND_WAITS,
                ready = false
            )
            true
        }
        if (abandoned) notifyRoleDecisionChanged()
    }

    /** 本机仍持有给定租约时，重新发布角色决策。 */
    fun publishPreparedMasterReady(
        fence: SyncLeaderFenceToken,
        validateOrigin: () -> Unit
    ) {
        // Origin and fence are checked without holding leaderFenceLock; the decision is then
        // republished even if its key is unchanged.
        validateOrigin()
        if (currentLocalLeaderFenceToken() != fence) {
            throw IllegalStateException("MASTER_SWITCH_SUPERSEDED fence=$fence")
        }
        // 清空已通知的决策键，确保角色决策被重新通知。
        lastNotifiedRoleDecisionKey = ""
        notifyRoleDecisionChanged()
    }

    private fun MasterSlaveSyncManager.validatePublishMasterSwitch(
        validateOrigin: () -> Unit,
        switchFence: SyncLeaderFenceToken?
    ) {
        // 来源校验后，确认协调者令牌仍是本次切主令牌。
        validateOrigin()
        check(currentRoleCoordinatorToken() == switchFence) {
            "切主通知任期已变化 original=$switchFence current=${currentRoleCoordinatorToken()}"
        }
    }

    /**
     * 向除广告屏外的业务对端逐个发送切主命令。
     *
     * @return 发送失败的对端序列号。
     */
    fun publishMasterSwitch(
        switchFence: SyncLeaderFenceToken,
        validateOrigin: () -> Unit
    ): List<String> {
        // Validation runs before the loop, before each target and after each send, and sendToPeer
        // also runs it before connecting. An exception from sendToPeer is logged and counted as
        // not sent. If the fence changed, the check after the send then throws, ending the publish
        // without recording metrics. Display devices are skipped, and targets are sent one after
        // another.
        validatePublishMasterSwitch(validateOrigin, switchFence)
        val switchPayload = encodeSwitchMasterCommand(switchFence)
        val targets = getBusinessPeers()
            .filter { peer -> peer.profile.deviceType != SyncDeviceType.AD_DISPLAY }
            .map { peer -> peer.profile.sn }
        val scanStartedAt = elapsedRealtimeMillis()
        val unacknowledged = targets.filter { targetSn ->
            validatePublishMasterSwitch(validateOrigin, switchFence)
            val sent = try {
                sendToPeer(
                    peerSn = targetSn,
                    payload = SyncPayload(
                        type = SyncPayloadType.COMMAND,
                        body = switchPayload
                    ),
                    validateBeforeSend = { validatePublishMasterSwitch(validateOrigin, switchFence) }
                )
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Exception) {
                CoreLogger.e(
                    "MasterSlaveSyncManager",
                    "切主通知发送失败 fence=$switchFence target=$targetSn body=$switchPayload",
                    throwable
                )
                false
            }
            // 发送后再次确认切主令牌未变。
            validatePublishMasterSwitch(validateOrigin, switchFence)
            if (!sent) {
                CoreLogger.w(
                    "MasterSlaveSyncManager",
                    "切主通知未送达 fence=$switchFence target=$targetSn body=$switchPayload"
                )
            }
            !sent
        }
        SyncTransportControlMetrics.record(
            shopId = switchFence.shopId,
            type = "SWITCH_MASTER_COMMAND",
            domain = "leader_topology",
            sourceRoute = "master_switch_broadcast",
            targetCount = targets.size,
            successTargetCount = targets.size - unacknowledged.size,
            payloadBytes = SyncTransportControlMetrics.utf8Bytes(switchPayload),
            durationMillis = (elapsedRealtimeMillis() - scanStartedAt).coerceAtLeast(0L)
        )
        return unacknowledged
    }

    // Unregisters the inventory provider and clears config, listener, decision and peer caches. It
    // then detaches the discovery listener and closes the transport. Methods that use
    // requireConfig throw until the next initialisation.
    fun release() {
        GoodsInventoryWriteAuthorityRegistry.clearProvider(inventoryAuthorityOwnerToken)
        localConfig = null
        listener = null
        latestRoleDecision = null
        lastNotifiedRoleDecisionKey = ""
        discoveredPeers = emptyMap()
        devicePresenceAt.clear()
        devicePresenceFailureLog.clear()
        knownPeersBySn = emptyMap()
        credentialBootstrapPeers = emptyMap()
        latestCredentialReceipt = null
        peerConnectionRoutes.clear()
        discoveryScanSchedule.reset()
        synchronized(peerActivityLock) {
            lastMissingPeerWarningAtBySn.clear()
            lastDirectDiscoveryAtBySn.clear()
        }
        sendFailureLogLimiter.clear()
        transport.setPeerDiscoveredListener(null)
        transport.close()
        CoreLogger.i("MasterSlaveSyncManager", "release sync manager")
    }

    /**
     * 返回当前校验过的本机 serving master write authority。
     *
     * 只看本机身份、最新成员快照和选主结果是否仍然一致。
     */
    fun currentLocalTransactionFenceAuthority(): GoodsInventoryWriteAuthority.ServingMaster? {
        // Null unless this device is the serving master under a ready decision.
        return synchronized(leaderFenceLock) {
            currentServingMasterProfileLocked()
                ?.takeIf { profile -> profile.sn == localConfig?.localProfile?.sn }
                ?.toServingMasterFenceToken()
                ?.toServingMasterAuthority()
        }
    }

    private fun currentGoodsInventoryWriteAuthority(shopId: Long): GoodsInventoryWriteAuthority {
        // A lease for another shop is reported as Unavailable, the same as having no lease.
        return currentLocalTransactionFenceAuthority()
            ?.takeIf { authority -> authority.shopId == shopId }
            ?: GoodsInventoryWriteAuthority.Unavailable(shopId, "local_serving_master_unavailable")
    }

    // Every caller holds leaderFenceLock. The local profile serves when the decision is ready, it
    // claims host, its type can lead, and no remote master is selected. Otherwise, a selected
    // remote host that can lead and shares the scope serves. A selected remote master takes
    // precedence over a local host claim, and an unready decision yields null.
    private fun currentServingMasterProfileLocked(): SyncDeviceProfile? {
        val decision = latestRoleDecision ?: return null
        val localProfile = decision.localProfile
        if (
            decision.ready &&
            localProfile.isHost == true &&
            localProfile.deviceType.canHoldLeaderAuthority() &&
            decision.selectedMasterPeer == null
        ) {
            return localProfile
        }
        val selectedPeer = decision.selectedMasterPeer
        if (selectedPeer == null) {
            return null
        }
        val remoteProfile = selectedPeer.profile
        val selectedIsLocalMaster = decision.ready &&
            remoteProfile.isHost == true &&
            remoteProfile.deviceType.canHoldLeaderAuthority() &&
            localProfile.isSameSyncScope(remoteProfile)
        if (!selectedIsLocalMaster) {
            return null
        }
        return remoteProfile
    }

    private fun SyncDeviceProfile.toServingMasterFenceToken(): SyncLeaderFenceToken {
        // A masterSinceMillis of 0 becomes epoch 1, so every token has a positive epoch; the lease
        // id is derived from the same three fields.
        val revision = masterSinceMillis.coerceAtLeast(1L)
        return SyncLeaderFenceToken(
            shopId = shopId,
            leaderSn = sn,
            epoch = revision,
            leaseId = servingRoleLeaseId(shopId, sn, revision),
        )
    }

    private fun SyncLeaderFenceToken.toServingMasterAuthority(): GoodsInventoryWriteAuthority.ServingMaster {
        return GoodsInventoryWriteAuthority.ServingMaster(
            shopId,
            leaderSn,
            epoch,
            leaseId,
        )
    }

    private fun servingRoleLeaseId(
        shopId: Long,
        leaderSn: String,
        revision: Long,
    ): String {
        // Deterministic, so any device can recompute the lease id from shop, leader and epoch to
        // validate a token or a command.
        return "serving-isHost:$shopId:$leaderSn:$revision"
    }

    internal fun registerTransportDiscoveredPeer(peer: SyncPeer) {
        // Merges one passively discovered peer. Peers from other environments are ignored. A peer
        // reporting a different positive shop id is purged from the caches instead. A same-scope
        // peer with a usable location is recorded, merged and normalised, and the decision is
        // republished; anything else is dropped.
        val config = localConfig ?: return
        if (peer.profile.environment != config.localProfile.environment) {
            return
        }
        observePeerShop(config.localProfile, peer)
        val localShopId = config.localProfile.shopId
        val peerShopId = peer.profile.shopId
        if (
            peer.profile.sn.isNotBlank() &&
            peer.profile.sn != config.localProfile.sn &&
            localShopId > 0L &&
            peerShopId > 0L &&
            peerShopId != localShopId
        ) {
            val removed = removeCachedPeersMovedToOtherShop(localShopId, listOf(peer))
            if (removed.isNotEmpty()) {
                applyDiscoveredPeers(normalizeMasterState(discoveredPeers.values.toList()))
                refreshCurrentRoleDecision()
            }
            return
        }
        if (
            peer.profile.sn.isNotBlank() &&
            peer.profile.sn != config.localProfile.sn &&
            config.localProfile.isSameSyncScope(peer.profile) &&
            LanLocationMetadata.isUsableLocation(peer.location)
        ) {
            recordDirectDiscovery(listOf(peer))
            val discoveredBySn = synchronized(discoveryLock) {
                (listOf(peer) + discoveredPeers.values)
                    .distinctBy { item -> item.profile.sn }
            }
            val mergedPeers = normalizeMasterState(discoveredBySn)
            applyDiscoveredPeers(mergedPeers)
            registerInitialGenerationRepairPeers(listOf(peer), notifyDiscovery = false)
            val currentPeers = getPeers()
            val selectedPeer = selectMasterPeer(currentPeers)
            latestRoleDecision = latestRoleDecision?.copy(
                localProfile = requireConfig().localProfile,
                selectedMasterPeer = selectedPeer,
                peers = currentPeers,
                ready = resolveCurrentReady(selectedPeer),
                reason = resolveCurrentDecisionReason(selectedPeer),
            )
            notifyRoleDecisionChanged()
            CoreLogger.i(
                "DeviceDiscoveryTrace",
                "manager_passive_accept local=${config.localProfile.sn} " +
                    "peer=${peer.profile.sn} shop=${peer.profile.shopId} " +
                    "address=${peer.location.address}:${peer.location.port} visiblePeers=${currentPeers.size}",
            )
        }
    }

    // Returns the removed serial numbers. Only peers reporting a positive shop id other than the
    // local one are removed, and a local shop id of 0 or below disables the purge. For example, if
    // local shop 7 sees device X with shop 9, X leaves all three peer maps, its routes, presence
    // and activity records.
    private fun removeCachedPeersMovedToOtherShop(
        localShopId: Long,
        discoveredNow: List<SyncPeer>,
    ): Set<String> {
        if (localShopId <= 0L) {
            return emptySet()
        }
        val movedSns = discoveredNow
            .filter { peer ->
                peer.profile.sn.isNotBlank() &&
                    peer.profile.environment == localConfig?.localProfile?.environment &&
                    peer.profile.shopId > 0L &&
                    peer.profile.shopId != localShopId &&
                    peer.profile.sn != localConfig?.localProfile?.sn
            }
            .map { peer -> peer.profile.sn }
            .toSet()
        if (movedSns.isEmpty()) {
            return emptySet()
        }
        discoveredPeers = discoveredPeers.filterKeys { sn -> sn !in movedSns }
        knownPeersBySn = knownPeersBySn.filterKeys { sn -> sn !in movedSns }
        credentialBootstrapPeers = credentialBootstrapPeers.filterKeys { sn -> sn !in movedSns }
        movedSns.forEach { sn ->
            peerConnectionRoutes.remove(sn)
            devicePresenceAt.remove(sn)
            synchronized(peerActivityLock) {
                lastMissingPeerWarningAtBySn.remove(sn)
                lastDirectDiscoveryAtBySn.remove(sn)
            }
        }
        CoreLogger.w(TAG, "remove peers moved to other shop localShop=$localShopId sns=${movedSns.joinToString()}")
        return movedSns
    }

    // Forwards peers with a positive shop id in the same environment to the listener; listener
    // exceptions are logged so discovery continues.
    private fun observePeerShop(local: SyncDeviceProfile, peer: SyncPeer) {
        if (
            local.environment != peer.profile.environment ||
            local.shopId <= 0L ||
            peer.profile.shopId <= 0L ||
            peer.profile.sn.isBlank() ||
            peer.profile.sn == local.sn
        ) {
            return
        }
        try {
            listener?.onPeerShopObserved(local.shopId, peer)
        } catch (error: Exception) {
            CoreLogger.e(TAG, "设备归属清理失败 localShop=${local.shopId} peer=$peer", error)
        }
    }

    // Recomputes the master from the current peers without renormalising; it has no effect on a
    // decision that was never created.
    private fun refreshCurrentRoleDecision() {
        val config = localConfig ?: return
        val currentPeers = getPeers()
        val selectedPeer = selectMasterPeer(currentPeers)
        latestRoleDecision = latestRoleDecision?.copy(
            localProfile = config.localProfile,
            selectedMasterPeer = selectedPeer,
            peers = currentPeers,
            ready = resolveCurrentReady(selectedPeer),
            reason = resolveCurrentDecisionReason(selectedPeer),
        )
        notifyRoleDecisionChanged()
    }

    // Drops peers without any route; the rest take their first route as location. In-scope peers
    // are added to the ledger. The bootstrap map gains incompatible peers that can receive
    // business messages and loses those that became compatible. The discovered map keeps previous
    // in-scope entries and lets new ones overwrite them, so peers missing from the input stay. The
    // listener hears only about new peers or changed profiles; a peer whose only change is its
    // address is not reported.
    private fun applyDiscoveredPeers(peers: List<SyncPeer>) {
        val config = localConfig ?: return
        val localShopId = config.localProfile.shopId
        val eligiblePeers = peers
            .filter { peer -> config.localProfile.isSameSyncScope(peer.profile) }
            .distinctBy { peer -> peer.profile.sn }
        val physicalPeers = eligiblePeers.mapNotNull { peer ->
            val active = peerConnectionRoutes.locations(peer).firstOrNull() ?: return@mapNotNull null
            peer.copy(location = active)
        }
        knownPeersBySn = knownPeersBySn
            .filterValues { peer -> config.localProfile.isSameSyncScope(peer.profile) }
            .toMutableMap()
            .apply {
                physicalPeers.forEach { peer ->
                    put(peer.profile.sn, peer)
                }
            }
            .toMap()
        // 安全策略兼容的 peer 移出凭证引导表，其余可接收业务消息的 peer 加入。
        credentialBootstrapPeers = credentialBootstrapPeers
            .filterValues { peer -> config.localProfile.isSameSyncScope(peer.profile) }
            .toMutableMap()
            .apply {
                physicalPeers.forEach { peer ->
                    if (isBusinessDataSecurityCompatible(config.localProfile, peer.profile)) {
                        remove(peer.profile.sn)
                    } else if (peer.profile.canReceiveBusinessMessages()) {
                        put(peer.profile.sn, peer)
                    }
                }
            }
            .toMap()
        val (previousPeersBySn, mergedPeersBySn) = synchronized(discoveryLock) {
            val previousPeersBySn = discoveredPeers
                .filterValues { peer -> config.localProfile.isSameSyncScope(peer.profile) }
            // Entries that left the scope are logged here and are not carried into the merged map.
            val staleSnBeforeMerge = discoveredPeers.keys - previousPeersBySn.keys
            if (staleSnBeforeMerge.isNotEmpty()) {
                CoreLogger.w(
                    TAG,
                    "drop cached peers from other shop localShopId=$localShopId, sns=${staleSnBeforeMerge.joinToString()}",
                )
            }
            val mergedPeersBySn = LinkedHashMap<String, SyncPeer>().apply {
                putAll(previousPeersBySn)
                physicalPeers.forEach { peer ->
                    put(peer.profile.sn, peer)
                }
            }
            discoveredPeers = mergedPeersBySn.toMap()
            previousPeersBySn to mergedPeersBySn
        }
        val currentListener = listener
        mergedPeersBySn
            .values
            .filter { it.profile.canReceiveBusinessMessages() && config.localProfile.isSameSyncScope(it.profile) }
            .filter { peer -> previousPeersBySn[peer.profile.sn]?.profile != peer.profile }
            .forEach { peer ->
                currentListener?.onPeerDiscovered(peer)
            }
    }

    // Inbound pipeline. It drops messages from other environments or shops, or addressed to
    // another device, then prepares delivery and checks the origin is still current. It verifies
    // the signature with business or control credentials chosen the same way the sender chooses
    // them. Then it handles credentials bootstrap and rejections, checks app versions, rechecks
    // the origin, runs commands and delivers. Each failed step returns early.
    fun dispatchIncomingMessage(message: SyncMessage) {
        val config = localConfig ?: return
        if (message.environment != config.localProfile.environment) {
            return
        }
        val expectedShopId = config.localProfile.shopId
        if (message.shopId != expectedShopId) {
            CoreLogger.w(
                TAG,
                "ignore message from different shop from=${message.fromSn}, remoteShop=${message.shopId}, localShop=$expectedShopId",
            )
            return
        }
        if (message.toSn != null && message.toSn != config.localProfile.sn) {
            CoreLogger.w(
                TAG,
                "ignore message addressed to another node from=${message.fromSn}, target=${message.toSn}",
            )
            return
        }

        val currentListener = listener
        val delivery = try {
            // With no listener there is no delivery object, so commands are still handled but
            // nothing is delivered.
            currentListener?.prepareMessageDelivery(message)
        } catch (cause: Exception) {
            CoreLogger.e(TAG, "入站来源准备失败 local=${config.localProfile} message=$message", cause)
            return
        }
        val security = if (requiresSameAppVersion(message.payload)) {
            businessSecurityProvider(expectedShopId)
        } else {
            controlSecurityProvider(expectedShopId)
        }
        try {
            // Origin validation repeats here, inside credentials confirmation, before command
            // handling and inside it. A reinitialisation or listener swap at any of these points
            // stops the message.
            validateIncomingOrigin(config, this, currentListener, delivery)
        } catch (cause: Exception) {
            CoreLogger.e(TAG, "入站原来源已失效 local=${config.localProfile} message=$message", cause)
            return
        }
        val authentication = BusinessDataTransportAuthenticator.verify(message, security)
        // A bootstrap already applied from the same master with the same key id is ignored before
        // confirmation runs again.
        val credentialsBootstrap = isCredentialsBootstrapPayload(message.payload)
        // 同一主机的相同凭据已应用时，忽略重复下发
        if (
            credentialsBootstrap &&
            authentication == BusinessDataTransportAuthResult.ACCEPTED &&
            config.localProfile.businessHmacKeyId == message.businessHmacKeyId &&
            latestCredentialReceipt?.let { receipt ->
                receipt.applied &&
                    receipt.source.profile.businessHmacKeyId == message.businessHmacKeyId &&
                    sameCredentialMaster(receipt.source, getAuthoritativeCredentialsSource(message.fromSn))
            } == true
        ) {
            return
        }
        val verifiedCredentialReceipt = if (credentialsBootstrap) {
            try {
                confirmCredentialsBootstrap(
                    message = message,
                    localKeyId = security.keyId,
                    validateOrigin = {
                        validateIncomingOrigin(config, this, currentListener, delivery)
                    },
                )
            } catch (cause: Exception) {
                CoreLogger.e(TAG, "主机凭据接收已失效 local=${config.localProfile} message=$message", cause)
                return
            }
        } else {
            null
        }
        // Bootstrap messages pass only with a confirmed receipt; all other messages need ACCEPTED.
        if (
            when {
                credentialsBootstrap -> verifiedCredentialReceipt == null
                authentication != BusinessDataTransportAuthResult.ACCEPTED -> true
                else -> false
            }
        ) {
            // 凭据下发的正文含有通信密钥，不写入日志
            val loggedBody = if (credentialsBootstrap) "<redacted>" else message.payload.body
            CoreLogger.w(
                TAG,
                "ignore unauthenticated business message source=${message.fromSn} result=$authentication shopId=$expectedShopId localKeyId=${security.keyId} remoteKeyId=${message.businessHmacKeyId} type=${message.payload.type} body=$loggedBody",
            )
            // A key mismatch or bad signature on ordinary traffic asks the listener to repair the
            // sender's credentials, if this device may send credentials to that peer.
            if (
                !isCredentialsBootstrapPayload(message.payload) &&
                authentication in setOf(
                    BusinessDataTransportAuthResult.KEY_ID_MISMATCH,
                    BusinessDataTransportAuthResult.SIGNATURE_INVALID,
                )
            ) {
                getPeerForCredentialRepair(message.fromSn)?.let {
                    listener?.onBusinessCredentialsRejected(it)
                }
            }
            return
        }
        val businessTypeName = businessTypeNameOrNull(message.payload)
        val remotePeer = discoveredPeers[message.fromSn] ?: knownPeersBySn[message.fromSn]
        // The remote profile comes from discovered or ledger peers; an unknown sender fails the
        // version check for payloads that need it.
        if (
            requiresSameAppVersion(message.payload) &&
            (remotePeer == null || !hasSameAppVersion(config.localProfile, remotePeer.profile))
        ) {
            CoreLogger.w(
                TAG,
                "APP版本不一致，拒绝营业数据 local=${config.localProfile} peer=$remotePeer message=$message",
            )
            return
        }
        if (!isQuietPresenceMessage(message, businessTypeName)) {
            CoreLogger.d(TAG, "receive message from=${message.fromSn}, type=${message.payload.type}")
        }
        try {
            validateIncomingOrigin(config, this, currentListener, delivery)
        } catch (cause: Exception) {
            CoreLogger.e(TAG, "入站交付前原来源已失效 local=${config.localProfile} message=$message", cause)
            return
        }
        try {
            handleCommandMessage(
                message = message,
                validateOrigin = { validateIncomingOrigin(config, this, currentListener, delivery) },
            )
        } catch (cause: Exception) {
            CoreLogger.e(TAG, "系统命令处理失败 local=${config.localProfile} message=$message", cause)
            return
        }
        // The receipt is attached before delivery; it stays null for non-bootstrap messages.
        message.credentialReceipt = verifiedCredentialReceipt
        delivery?.deliver()
    }

    // Throws java.util.concurrent.CancellationException when this device's environment, shop,
    // serial number or type changed, the manager was released, or a different listener instance is
    // installed. The delivery may also reject itself.
    private fun validateIncomingOrigin(
        config: SyncInitConfig,
        manager: MasterSlaveSyncManager,
        listener: SyncEventListener?,
        delivery: SyncIncomingMessageDelivery?,
    ) {
        val original = config.localProfile
        val current = manager.localConfig?.localProfile
        if (
            current == null ||
            current.environment != original.environment ||
            current.shopId != original.shopId ||
            current.sn != original.sn ||
            current.deviceType != original.deviceType ||
            manager.listener !== listener
        ) {
            throw CancellationException("入站原配置或监听已失效 original=$original current=$current")
        }
        delivery?.requireCurrent()
    }

    // Null unless the decision is ready and this device is a POS. Bootstrap-only peers are found
    // too, and shouldSendShopSyncCredentials makes the final call.
    fun getPeerForCredentialRepair(sn: String): SyncPeer? {
        val decision = latestRoleDecision
        if (decision?.ready != true) {
            return null
        }
        val localProfile = decision.localProfile ?: return null
        val peer = discoveredPeers[sn] ?: credentialBootstrapPeers[sn] ?: return null
        return peer.takeIf {
            localProfile.deviceType == SyncDeviceType.POS &&
                shouldSendShopSyncCredentials(localProfile, it.profile, false)
        }
    }

    // Null when this device is host. A selected master with another serial number excludes the
    // sender. The sender must be a host POS in scope with the same business protocol version; the
    // bootstrap map is checked before the discovered map.
    private fun getAuthoritativeCredentialsSource(sn: String): SyncPeer? {
        val config = localConfig ?: return null
        val localProfile = config.localProfile ?: return null
        if (localProfile.isHost == true) {
            return null
        }
        val peer = credentialBootstrapPeers[sn] ?: discoveredPeers[sn] ?: return null
        if (latestRoleDecision?.selectedMasterPeer?.profile?.sn?.let { it != sn } == true) {
            return null
        }
        val profile = peer.profile
        return peer.takeIf {
            profile.isHost == true &&
                profile.deviceType == SyncDeviceType.POS &&
                isSameSyncScope(localProfile, profile) &&
                profile.businessProtocolVersion == localProfile.businessProtocolVersion
        }
    }

    private fun confirmCredentialsBootstrap(
        message: SyncMessage,
        localKeyId: String,
        validateOrigin: () -> Unit,
    ): CredentialReceipt? {
        // Taken before any check, so the ordering reflects when attempts started, not when they
        // finished.
        val sequence = credentialReceiveSequence.incrementAndGet()
        val config = localConfig ?: return null
        val recognizedSource = getAuthoritativeCredentialsSource(message.fromSn) ?: return null
        val businessMessage = runCatching {
            BusinessMessageCodec.decode(message.payload.body, message.shopId)
        }.getOrNull() ?: return null
        val credentials = runCatching {
            ShopSyncCredentials.parse(businessMessage.body)
        }.getOrNull() ?: return null
        // The decoded source, the shop, the target and the key id on the envelope must all match
        // the credentials inside.
        if (
            businessMessage.sourceSn != message.fromSn ||
            credentials.shopId != config.localProfile.shopId ||
            message.toSn != config.localProfile.sn ||
            message.businessHmacKeyId != credentials.keyId
        ) {
            return null
        }
        val security = BusinessDataTransportSecurity(
            keyId = credentials.keyId,
            hmacKey = credentials.bytes(),
        )
        // The message must verify under the key it carries.
        if (
            BusinessDataTransportAuthenticator.verify(message, security) !=
            BusinessDataTransportAuthResult.ACCEPTED
        ) {
            return null
        }
        // The recognised host is trusted directly when its advertised key id matches, the local
        // key is blank or the same, and any receipt from this master carries the same key.
        // Otherwise the locator must confirm the source, and a null confirmation fails the
        // receipt.
        val currentReceipt = latestCredentialReceipt?.takeIf {
            sameCredentialMaster(it.source, recognizedSource)
        }
        // 凭据与已识别主机及本地密钥一致时直接采用该主机，否则向定位器重新确认凭据来源
        val confirmedPeer = if (
            recognizedSource.profile.businessHmacKeyId == credentials.keyId &&
            (localKeyId.isBlank() || localKeyId == credentials.keyId) &&
            (currentReceipt == null || currentReceipt.source.profile.businessHmacKeyId == credentials.keyId)
        ) {
            recognizedSource
        } else {
            locator.confirmCredentialSource(config.localProfile, config.localLocation, recognizedSource)
        } ?: return null
        if (
            !sameCredentialMaster(recognizedSource, confirmedPeer) ||
            confirmedPeer.profile.businessHmacKeyId != credentials.keyId
        ) {
            return null
        }
        // Origin and source are rechecked after a possible locator round trip.
        validateOrigin()
        if (!sameCredentialMaster(recognizedSource, getAuthoritativeCredentialsSource(message.fromSn))) {
            return null
        }
        // Under the lock, a receipt from the same master with the same key is reused. Otherwise
        // the new one is stored only if its sequence is newer: if attempt 6 already stored a
        // receipt from another master, attempt 5 gets null.
        return synchronized(credentialReceiveLock) {
            val current = latestCredentialReceipt
            when {
                current != null &&
                    sameCredentialMaster(current.source, confirmedPeer) &&
                    current.source.profile.businessHmacKeyId == credentials.keyId -> current

                (current?.sequence ?: 0L) < sequence ->
                    CredentialReceipt(
                        confirmedPeer,
                        sequence,
                    ).also { latestCredentialReceipt = it }

                else -> null
            }
        }
    }

    // Requires the right-hand peer to be a host POS with the same serial number,
    // masterSinceMillis, scope and protocol version; a null right side never matches.
    private fun sameCredentialMaster(left: SyncPeer, right: SyncPeer?): Boolean {
        val leftProfile = left.profile
        val rightProfile = right?.profile ?: return false
        return rightProfile.sn == leftProfile.sn &&
            rightProfile.masterSinceMillis == leftProfile.masterSinceMillis &&
            rightProfile.isHost == true &&
            rightProfile.deviceType == SyncDeviceType.POS &&
            isSameSyncScope(leftProfile, rightProfile) &&
            rightProfile.businessProtocolVersion == leftProfile.businessProtocolVersion
    }

    // Throws IllegalStateException when a newer receipt has replaced this one or its source is no
    // longer the authoritative credentials source.
    internal fun requireCredentialReceipt(receipt: CredentialReceipt) {
        if (latestCredentialReceipt !== receipt ||
            !sameCredentialMaster(
                receipt.source,
                getAuthoritativeCredentialsSource(receipt.source.profile.sn),
            )
        ) {
            error("通信凭据接收来源已变化 receipt=$receipt latest=$latestCredentialReceipt")
        }
    }

    // Re-registers the source only when the current authoritative source's key id differs from the
    // receipt's or is absent.
    internal fun publishConfirmedCredentialSource(receipt: CredentialReceipt) {
        requireCredentialReceipt(receipt)
        val current = getAuthoritativeCredentialsSource(receipt.source.profile.sn)
        if (current?.profile?.businessHmacKeyId != receipt.source.profile.businessHmacKeyId) {
            registerTransportDiscoveredPeer(receipt.source)
        }
    }

    private fun isCredentialsBootstrapPayload(payload: SyncPayload): Boolean {
        return payload.type == SyncPayloadType.DATA &&
            BusinessMessageCodec.peekBusinessTypeName(payload.body) == "SHOP_SYNC_CREDENTIALS"
    }

    private fun businessTypeNameOrNull(payload: SyncPayload): String? {
        return if (payload.type == SyncPayloadType.DATA) {
            BusinessMessageCodec.peekBusinessTypeName(payload.body)
        } else {
            null
        }
    }

    // DATA needs equal versions except for credentials, heartbeat, heartbeat-ACK, business-ACK and
    // device-list messages. A prefixed control COMMAND is exempt only for PING and the app update
    // actions, and malformed JSON yields an empty action, which requires equal versions. Other
    // commands always require them; ACK, HEARTBEAT and other types never do.
    private fun SyncPayload.requiresSameAppVersion(): Boolean {
        return when (type) {
            SyncPayloadType.DATA -> {
                val isVersionExempt = businessTypeNameOrNull() in setOf(
                    "SHOP_SYNC_CREDENTIALS",
                    "DEVICE_HEARTBEAT",
                    "DEVICE_HEARTBEAT_ACK",
                    "BUSINESS_MESSAGE_ACK",
                    "DEVICE_LIST_CHANGED"
                )
                !isVersionExempt
            }
            SyncPayloadType.COMMAND -> {
                if (body.startsWith("pos_control_v1:")) {
                    val action = runCatching {
                        JSONObject(body.removePrefix("pos_control_v1:")).optString("action")
                    }.getOrDefault("")
                    action !in setOf("PING", "APP_UPDATE_META", "APP_UPDATE_CHUNK")
                } else {
                    true
                }
            }
            else -> false
        }
    }

    // These wrappers pair member and extension functions whose JVM signatures would otherwise
    // clash, hence the distinct JvmName values.
    @JvmName("isCredentialsBootstrapPayloadOf")
    private fun SyncPayload.isCredentialsBootstrapPayload(): Boolean = isCredentialsBootstrapPayload(this)

    @JvmName("businessTypeNameOf")
    private fun SyncPayload.businessTypeNameOrNull(): String? = businessTypeNameOrNull(this)

    @JvmName("requiresSameAppVersionOf")
    private fun requiresSameAppVersion(payload: SyncPayload): Boolean = payload.requiresSameAppVersion()

    @JvmName("isQuietPresenceMessageOf")
    private fun isQuietPresenceMessage(message: SyncMessage, businessTypeName: String?): Boolean =
        message.isQuietPresenceMessage(businessTypeName)

    // Heartbeat-type messages skip the per-message debug log.
    private fun SyncMessage.isQuietPresenceMessage(
        businessTypeName: String?
    ): Boolean {
        return when (businessTypeName) {
            "DEVICE_HEARTBEAT", "STAFF_SESSION_HEARTBEAT", "DEVICE_HEARTBEAT_ACK" -> true
            else -> false
        }
    }

    // Puts repair candidates into the ledger and the bootstrap map with their given locations,
    // bypassing the route filter of applyDiscoveredPeers, and optionally announces them.
    private fun registerInitialGenerationRepairPeers(
        peers: List<SyncPeer>,
        notifyDiscovery: Boolean = true
    ) {
        val config = localConfig ?: return
        val localProfile = config.localProfile
        // Same-scope business peers that cannot yet coordinate shop credentials with this device.
        val repairCandidates = peers
            .filter { peer ->
                peer.profile.sn.isNotBlank() &&
                    peer.profile.sn != localProfile.sn &&
                    peer.profile.canReceiveBusinessMessages() &&
                    localProfile.isSameSyncScope(peer.profile) &&
                    !localProfile.canCoordinateShopCredentials(peer.profile)
            }
            .distinctBy { it.profile.sn }
        if (repairCandidates.isEmpty()) return

        knownPeersBySn = knownPeersBySn.toMutableMap().apply {
            repairCandidates.forEach { put(it.profile.sn, it) }
        }
        credentialBootstrapPeers = credentialBootstrapPeers.toMutableMap().apply {
            repairCandidates.forEach { put(it.profile.sn, it) }
        }
        if (notifyDiscovery) {
            val currentListener = listener
            repairCandidates.forEach { currentListener?.onPeerDiscovered(it) }
        }
    }

    // Prunes records older than 5 s, then allows one warning per serial number every 5 s. If a
    // warning was logged at 1 000, a call at 3 000 is suppressed and one at 6 000 logs again.
    private fun shouldLogMissingPeer(sn: String): Boolean {
        val now = wallClockMillis()
        return synchronized(peerActivityLock) {
            lastMissingPeerWarningAtBySn.entries.removeAll { now - it.value >= MISSING_PEER_WARNING_INTERVAL_MS }
            val lastLoggedAt = lastMissingPeerWarningAtBySn[sn] ?: 0L
            if (now - lastLoggedAt < MISSING_PEER_WARNING_INTERVAL_MS) {
                false
            } else {
                lastMissingPeerWarningAtBySn[sn] = now
                true
            }
        }
    }

    // Only switch_master commands are acted on. Under leaderFenceLock, the sender must be the
    // current serving master or the target itself. The epoch must beat the current one, or tie
    // with a serial number not lower, and the lease id must match the one derived here. With
    // master A at 100, a command from B naming B at 150 is applied. The return inside synchronized
    // leaves the method without notifying.
    private fun handleCommandMessage(message: SyncMessage, validateOrigin: () -> Unit) {
        if (message.payload.type != SyncPayloadType.COMMAND) return
        val body = message.payload.body
        when {
            body.startsWith("switch_master_v3:") -> {
                val command = parseSwitchMasterCommand(body)
                if (command == null) {
                    CoreLogger.w(TAG, "ignore malformed switch_master command from=${message.fromSn}")
                    return
                }
                val applied = synchronized(leaderFenceLock) {
                    validateOrigin()
                    val config = localConfig ?: return
                    val currentMaster = currentServingMasterProfileLocked()
                    val currentToken = currentMaster?.masterSinceMillis ?: 0L
                    val currentServingLeaseId = servingRoleLeaseId(
                        shopId = config.localProfile.shopId,
                        leaderSn = command.targetSn,
                        revision = command.epoch
                    )
                    val fromCurrentLeader = message.fromSn == currentMaster?.sn ||
                        message.fromSn == command.targetSn
                    val newerOrEqualWinner = command.epoch > currentToken ||
                        (command.epoch == currentToken &&
                            command.targetSn >= (currentMaster?.sn ?: ""))
                    if (!fromCurrentLeader || !newerOrEqualWinner || command.leaseId != currentServingLeaseId) {
                        CoreLogger.w(
                            TAG,
                            "ignore invalid serving-isHost switch_master from=${message.fromSn} " +
                                "target=${command.targetSn} epoch=${command.epoch}"
                        )
                        return
                    }
                    applyMasterSwitchState(
                        targetSn = command.targetSn,
                        masterSinceMillis = command.epoch
                    )
                }
                if (applied) {
                    notifyRoleDecisionChanged()
                    CoreLogger.i(
                        TAG,
                        "handle fenced switch master command target=${command.targetSn}, " +
                            "epoch=${command.epoch}, localIsHost=${localConfig?.localProfile?.isHost}"
                    )
                }
            }
        }
    }

    // The target must be this device or a discovered peer that can lead. The target gets the host
    // flag and epoch on the local profile and among the discovered peers; all others get 0. The
    // result is applied without renormalising, and the decision is marked discovery-confirmed but
    // not notified; callers notify.
    private fun applyMasterSwitchState(targetSn: String, masterSinceMillis: Long): Boolean {
        val config = localConfig ?: return false
        val targetCanHoldLeaderAuthority = when {
            config.localProfile.sn == targetSn -> config.localProfile.deviceType
            else -> discoveredPeers[targetSn]?.profile?.deviceType
        }?.canHoldLeaderAuthority() == true
        if (!targetCanHoldLeaderAuthority) {
            CoreLogger.w(
                TAG,
                "ignore master switch because target is unknown or cannot be master, sn=$targetSn"
            )
            return false
        }
        val isLocalTarget = config.localProfile.sn == targetSn
        localConfig = config.copy(
            localProfile = config.localProfile.copy(
                isHost = isLocalTarget,
                masterSinceMillis = if (isLocalTarget) masterSinceMillis else 0L
            )
        )
        // Re-advertises the local profile immediately so the transport carries the new role.
        transport.updateLocalDevice(requireConfig().localProfile, requireConfig().localLocation)
        val peers = discoveredPeers.values.map { peer ->
            peer.copy(
                profile = peer.profile.copy(
                    isHost = peer.profile.sn == targetSn,
                    masterSinceMillis = if (peer.profile.sn == targetSn) {
                        masterSinceMillis
                    } else {
                        0L
                    }
                )
            )
        }
        // Applied without normalizeMasterState, so at this point the commanded target wins even
        // over a peer that claimed a later epoch.
        applyDiscoveredPeers(peers)

        val masterPeer = selectMasterPeer(peers)
        val previousDecision = latestRoleDecision
        latestRoleDecision = previousDecision?.copy(
            localProfile = requireConfig().localProfile,
            peers = peers,
            selectedMasterPeer = masterPeer,
            reason = resolveCurrentDecisionReason(masterPeer),
            ready = resolveCurrentReady(masterPeer),
            discoveryConfirmed = true
        )
        return true
    }

    // The key covers the local profile's and the selected master's serial number, app version,
    // host flag and epoch, plus the same fields for every peer. Peers are sorted by serial number
    // so map order does not matter, and discoveryConfirmed counts only while no master is found.
    // Changes to ready, reason or other profile fields alone do not notify. The key is stored
    // before the listener is called.
    private fun notifyRoleDecisionChanged() {
        val decision = latestRoleDecision ?: return
        val decisionKey = buildString {
            append(decision.localProfile.sn)
            if (decision.reason == SyncRoleDecisionReason.NO_MASTER_FOUND_WAITS) {
                append(':')
                append(decision.discoveryConfirmed)
            }
            append(':')
            append(decision.localProfile.appVersion)
            append(':')
            append(decision.localProfile.isHost)
            append(':')
            append(decision.localProfile.masterSinceMillis)
            val masterProfile = decision.selectedMasterPeer?.profile
            append('|')
            append(masterProfile?.sn.orEmpty())
            append(':')
            append(masterProfile?.appVersion.orEmpty())
            append(':')
            append(masterProfile?.isHost)
            append(':')
            append(masterProfile?.masterSinceMillis ?: 0L)
            decision.peers.sortedBy { it.profile.sn }.forEach { peer ->
                append('|')
                append(peer.profile.sn)
                append(':')
                append(peer.profile.appVersion)
                append(':')
                append(peer.profile.isHost)
                append(':')
                append(peer.profile.masterSinceMillis)
            }
        }
        if (decisionKey == lastNotifiedRoleDecisionKey) return
        lastNotifiedRoleDecisionKey = decisionKey
        listener?.onRoleDecisionChanged(decision)
    }

    // Throws IllegalStateException before initialisation and after release.
    private fun requireConfig(): SyncInitConfig {
        return localConfig
            ?: error("MasterSlaveSyncManager has not been initialized.")
    }

    // Derives one consistent host state. A peer that was the selected master, still matches it in
    // type and security, but reports an older epoch is restamped as host at that epoch. Peers that
    // cannot coordinate credentials stay visible only, and confirmed peers whose type cannot lead
    // lose any host claim. The master is elected among the local host claim and confirmed hosts,
    // and the local role is updated as a side effect: a local host since 100 meeting a peer host
    // since 200 is demoted.
    private fun normalizeMasterState(
        peers: List<SyncPeer>
    ): List<SyncPeer> {
        val config = localConfig ?: return peers
        val previousMasterSn = latestRoleDecision?.selectedMasterPeer?.profile
        val inDomainPeers = peers.filter { config.localProfile.isSameSyncScope(it.profile) }
        val stampedPeers = inDomainPeers.map { peer ->
            if (previousMasterSn != null &&
                peer.profile.sn == previousMasterSn.sn &&
                peer.profile.deviceType == previousMasterSn.deviceType &&
                peer.profile.deviceType.canHoldLeaderAuthority() &&
                peer.profile.isBusinessDataSecurityCompatible(previousMasterSn) &&
                peer.profile.masterSinceMillis < previousMasterSn.masterSinceMillis
            ) {
                peer.copy(
                    profile = peer.profile.copy(
                        isHost = true,
                        masterSinceMillis = previousMasterSn.masterSinceMillis
                    )
                )
            } else {
                peer
            }
        }
        val negotiablePeers = stampedPeers.filter {
            !it.profile.canReceiveBusinessMessages() ||
                !config.localProfile.isSameSyncScope(it.profile) ||
                !config.localProfile.canCoordinateShopCredentials(it.profile)
        }
        val confirmedPeers = stampedPeers.filter {
            it.profile.canReceiveBusinessMessages() &&
                config.localProfile.isSameSyncScope(it.profile) &&
                config.localProfile.canCoordinateShopCredentials(it.profile)
        }.map { peer ->
            if (peer.profile.deviceType.canHoldLeaderAuthority() ||
                peer.profile.isHost != true) {
                peer
            } else {
                // A peer whose device type cannot hold leader authority loses any claimed host role.
                peer.copy(profile = peer.profile.copy(isHost = false, masterSinceMillis = 0L))
            }
        }
        val authoritativeLocal = localConfig ?: config
        val localHostCandidate =
            authoritativeLocal.localProfile.takeIf {
                it.deviceType.canHoldLeaderAuthority() && it.isHost == true
            }
        val electedMaster = (
            listOfNotNull(localHostCandidate) +
            confirmedPeers.map { it.profile }
                .filter { it.deviceType.canHoldLeaderAuthority() && it.isHost == true }
        ).maxWithOrNull(MASTER_PROFILE_COMPARATOR)

        if (electedMaster == null) {
            updateLocalRole(isHost = false, masterSinceMillis = 0L)
            return mergeVisiblePeers(confirmedPeers, negotiablePeers)
        }

        return mergeVisiblePeers(
            applySingleMasterState(confirmedPeers, electedMaster),
            negotiablePeers
        )
    }

    // Ignores peers from another environment or with an unusable location. The rest feed the route
    // table and their discovery time, and entries older than 120 s are pruned. The default
    // environment is read at call time and is empty without config.
    private fun recordDirectDiscovery(
        peers: List<SyncPeer>,
        environment: String = localConfig?.localProfile?.environment.orEmpty(),
    ) {
        val directPeers = peers
            .filter { it.profile.environment == environment && LanLocationMetadata.isUsableLocation(it.location) }
        if (directPeers.isEmpty()) return
        directPeers.forEach(peerConnectionRoutes::observe)
        val now = wallClockMillis()
        synchronized(peerActivityLock) {
            directPeers.forEach { peer ->
                val sn = peer.profile.sn
                if (sn.isNotBlank()) lastDirectDiscoveryAtBySn[sn] = now
            }
            lastDirectDiscoveryAtBySn.entries.removeAll { (_, seenAt) ->
                now - seenAt > DIRECT_DISCOVERY_ACTIVE_WINDOW_MILLIS
            }
        }
    }

    // Business peers come first, so they win duplicate serial numbers. A visible-only peer
    // claiming host is demoted unless it is the host chosen among the local host claim and
    // business hosts; with no such host, visible-only claims are kept.
    private fun mergeVisiblePeers(
        businessPeers: List<SyncPeer>,
        visibleOnlyPeers: List<SyncPeer>
    ): List<SyncPeer> {
        // 作用：防止对端短暂未广播 master 时，被 visible-only 旧状态覆盖成无主。
        val businessHostSns = buildList {
            localConfig?.localProfile?.let { profile ->
                if (profile.isHost == true) add(profile)
            }
            businessPeers
                .map { it.profile }
                .filter { it.isHost == true }
                .forEach(::add)
        }
            .maxWithOrNull(MASTER_PROFILE_COMPARATOR)
            ?.sn

        val normalizedVisible = if (businessHostSns == null) {
            visibleOnlyPeers
        } else {
            visibleOnlyPeers.map { peer ->
                if (peer.profile.sn != businessHostSns && peer.profile.isHost == true) {
                    peer.copy(profile = peer.profile.copy(isHost = false, masterSinceMillis = 0L))
                } else {
                    peer
                }
            }
        }

        return (businessPeers + normalizedVisible).distinctBy { it.profile.sn }
    }

    // Updates the local role and marks only the master's serial number as host. For master B since
    // 300, B gets host with 300 and every other peer gets non-host with 0.
    private fun applySingleMasterState(
        peers: List<SyncPeer>,
        masterProfile: SyncDeviceProfile
    ): List<SyncPeer> {
        val current = localConfig ?: return peers
        val shouldBeHost = masterProfile.sn == current.localProfile.sn
        updateLocalRole(
            isHost = shouldBeHost,
            masterSinceMillis = if (shouldBeHost) masterProfile.masterSinceMillis else 0L
        )
        return peers.map { peer ->
            val shouldPeerBeHost = peer.profile.sn == masterProfile.sn
            peer.copy(
                profile = peer.profile.copy(
                    isHost = shouldPeerBeHost,
                    masterSinceMillis = if (shouldPeerBeHost) masterProfile.masterSinceMillis else 0L
                )
            )
        }
    }

    // No-op when nothing changes. Otherwise the config is replaced and the transport re-advertises
    // the profile; the log fires only when the host flag itself flips.
    private fun updateLocalRole(isHost: Boolean?, masterSinceMillis: Long) {
        val current = localConfig ?: return
        if (
            current.localProfile.isHost == isHost &&
            current.localProfile.masterSinceMillis == masterSinceMillis
        ) {
            return
        }
        localConfig = current.copy(
            localProfile = current.localProfile.copy(
                isHost = isHost,
                masterSinceMillis = masterSinceMillis
            )
        )
        if (current.localProfile.isHost != isHost) {
            CoreLogger.i(
                "MasterSlaveSyncManager",
                "local isHost changed old=${current.localProfile.isHost}, new=$isHost, shopId=${current.localProfile.shopId}"
            )
        }
        transport.updateLocalDevice(requireConfig().localProfile, requireConfig().localLocation)
    }

    private fun selectMasterPeer(peers: Collection<SyncPeer>): SyncPeer? {
        // 作用：AD-only 模式下不自动争抢 Master，保证大屏角色稳定。
        val local = localConfig?.localProfile ?: return null
        // Only remote peers are candidates, never the local profile. Among hosts that can lead and
        // coordinate credentials, the largest masterSinceMillis wins.
        if (local.deviceType == SyncDeviceType.AD_DISPLAY) return null

        return peers
            .asSequence()
            .filter {
                it.profile.canReceiveBusinessMessages() &&
                    local.isSameSyncScope(it.profile) &&
                    local.canCoordinateShopCredentials(it.profile)
            }
            .filter { it.profile.deviceType.canHoldLeaderAuthority() && it.profile.isHost == true }
            .maxWithOrNull(MASTER_PEER_COMPARATOR)
    }

    // Precedence: display devices are independent, then a selected host master counts as found,
    // then a local host claim counts as persisted; otherwise the device waits.
    private fun resolveCurrentDecisionReason(selectedMasterPeer: SyncPeer?): SyncRoleDecisionReason {
        return when {
            requireConfig().localProfile.deviceType == SyncDeviceType.AD_DISPLAY -> {
                SyncRoleDecisionReason.INDEPENDENT_AD_DISPLAY
            }

            selectedMasterPeer?.profile?.isHost == true -> {
                SyncRoleDecisionReason.MASTER_FOUND_IN_CHANNEL
            }

            requireConfig().localProfile.isHost == true -> {
                SyncRoleDecisionReason.PERSISTED_LOCAL_MASTER
            }

            else -> {
                SyncRoleDecisionReason.NO_MASTER_FOUND_WAITS
            }
        }
    }

    // Ready for display devices, for a local host claim, or when any master is selected.
    private fun resolveCurrentReady(selectedMasterPeer: SyncPeer?): Boolean {
        return requireConfig().localProfile.deviceType == SyncDeviceType.AD_DISPLAY ||
            requireConfig().localProfile.isHost == true ||
            selectedMasterPeer != null
    }

    // Parsed form of a switch_master body.
    private data class SwitchMasterCommand(
        val targetSn: String,
        val epoch: Long,
        val leaseId: String
    )

    private fun encodeSwitchMasterCommand(fence: SyncLeaderFenceToken): String {
        /**
         * The body is the prefix followed by JSON with sn, epoch and leaseId, the fields
         * parseSwitchMasterCommand reads back.
         */
        return SWITCH_MASTER_COMMAND_PREFIX + org.json.JSONObject()
            .put("sn", fence.leaderSn)
            .put("epoch", fence.epoch)
            .put("leaseId", fence.leaseId)
    }

    // Missing fields read as blank or 0 and unparseable JSON as null, so any of them rejects the
    // command.
    private fun parseSwitchMasterCommand(commandBody: String): SwitchMasterCommand? {
        val payload = runCatching {
            org.json.JSONObject(commandBody.removePrefix(SWITCH_MASTER_COMMAND_PREFIX))
        }.getOrNull() ?: return null
        val toSn = payload.optString("sn")
        val epoch = payload.optLong("epoch")
        val leaseId = payload.optString("leaseId")
        if (toSn.isBlank() || epoch <= 0L || leaseId.isBlank()) return null
        return SwitchMasterCommand(targetSn = toSn, epoch = epoch, leaseId = leaseId)
    }
}

/**
 * File-level default budgets for the send gates: 30 s for background sequences, 3 s for control,
 * maintenance and interactive sends.
 */
private const val SIGNED_PAYLOAD_SEQUENCE_TIMEOUT_MILLIS = 30_000L
private const val CONTROL_COMMAND_TIMEOUT_MILLIS = 3_000L
