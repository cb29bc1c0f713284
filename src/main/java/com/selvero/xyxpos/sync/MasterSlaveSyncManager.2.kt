package com.selvero.xyxpos.sync

import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityProvider
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.DiscoveryScanSchedule
import com.selvero.xyxpos.sync.core.LanDeviceMembership
import com.selvero.xyxpos.sync.core.SyncEventListener
import com.selvero.xyxpos.sync.core.SyncLocator
import com.selvero.xyxpos.sync.core.SyncRoleResolver
import com.selvero.xyxpos.sync.core.SyncTransport
import com.selvero.xyxpos.sync.model.SyncAutoInitRequest
import com.selvero.xyxpos.sync.model.SyncChannelType
import com.selvero.xyxpos.sync.model.SyncInitConfig
import com.selvero.xyxpos.sync.model.SyncInitResult
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.model.SyncRoleDecision
import com.selvero.xyxpos.sync.model.canCoordinateShopCredentials
import com.selvero.xyxpos.sync.model.canReceiveBusinessMessages
import com.selvero.xyxpos.sync.model.canServeAsMaster
import com.selvero.xyxpos.sync.model.isSameSyncScope
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Coordinates master/slave role resolution and peer discovery for one local device. At most one
 * discovery scan runs at a time, and other callers wait on its latch.
 */
class MasterSlaveSyncManager internal constructor(
    private val locator: SyncLocator,
    private val inventoryAuthorityProvider: GoodsInventoryWriteAuthorityProvider,
    private val transport: SyncTransport,
    private val roleResolver: SyncRoleResolver,
    private val elapsedRealtimeMillis: () -> Long,
    private val inventoryAuthorityOwnerToken: String
) {
    /**
     * Held while localConfig and listener are written, so both are replaced together.
     */
    private val leaderFenceLock = Any()

    @Volatile
    private var listener: SyncEventListener? = null

    @Volatile
    private var localConfig: SyncInitConfig? = null

    @Volatile
    private var discoveredPeers: Map<String, SyncPeer> = emptyMap()

    @Volatile
    private var knownPeers: Map<String, SyncPeer> = emptyMap()

    @Volatile
    private var latestRoleDecision: SyncRoleDecision? = null

    /**
     * The active latch, its key id and the last direct result are read and written only under
     * discoveryLock.
     */
    private var activeDiscoveryLatch: CountDownLatch? = null
    private var activeDiscoveryHmacKeyId: String? = null
    private var lastDirectDiscoveryPeers: List<SyncPeer> = emptyList()
    private val discoveryLock = Any()
    private val discoveryScanSchedule = DiscoveryScanSchedule()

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
        // The config and listener are published together, so code that sees the new config under
        // this lock also sees its listener.
        synchronized(leaderFenceLock) {
            localConfig = config
            this.listener = listener
        }
        transport.setPeerDiscoveredListener { peer ->
            synchronized(discoveryLock) {
                // Re-announcing an identical peer is not counted as a change by the scan schedule.
                // Only a new or altered peer is.
                val previous = discoveredPeers[peer.profile.sn]
                discoveredPeers = discoveredPeers + (peer.profile.sn to peer)
                discoveryScanSchedule.notePeerChanged(
                    changed = previous != peer,
                    nowElapsedMillis = elapsedRealtimeMillis(),
                )
            }
        }
        transport.setMembershipReceiver { message, senderAddress ->
            val currentConfig = requireConfig()
            // The receiver keeps the config it was installed with. If the shop, environment or sn
            // has changed since then, every message is rejected with DEVICE_SCOPE_CHANGED.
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
            // A message that claims to come from this device is rejected.
            require(message.fromSn != currentConfig.localProfile.sn)
            // Only a sender already in the discovered or known maps is accepted. It must also
            // match this device's scope and a known connection address.
            val sender = discoveredPeers[message.fromSn]
                ?: knownPeers[message.fromSn]
                ?: error("MEMBERSHIP_SOURCE_NOT_DISCOVERED")
            require(
                isSameSyncScope(currentConfig.localProfile, sender.profile) &&
                    isKnownPeerConnectionAddress(sender, senderAddress),
            )
            LanDeviceMembership.validate(message)
            checkNotNull(this.listener).onDeviceMembershipReceived(message)
        }
        // autoInitialize may have opened the transport already with the probe profile. It is not
        // opened twice, and updateLocalDevice then installs the resolved profile.
        if (!transportAlreadyOpen) {
            transport.open(
                profile = config.localProfile,
                localLocation = config.localLocation,
                listener = ::handleInboundMessage,
            )
        }
        transport.updateLocalDevice(config.localProfile, config.localLocation)
        CoreLogger.i(
            "MasterSlaveSyncManager",
            "initialize isHost=${config.localProfile.isHost}, sn=${config.localProfile.sn}",
        )
        if (config.autoDiscoverPeers) {
            discoverPeers()
        }
        return SyncInitResult(
            localProfile = config.localProfile,
            discoveredPeers = discoveredPeers.values.toList(),
        )
    }

    fun autoInitialize(
        request: SyncAutoInitRequest,
        listener: SyncEventListener? = null,
        retainedPeers: List<SyncPeer> = emptyList(),
    ): SyncInitResult {
        CoreSyncEnvironment.requireValid(request.environment)
        // The probe never advertises itself as host. The canonical profile is host only when the
        // persisted master state matches environment, shop and sn, has a positive
        // masterSinceMillis, and the device type can serve as master.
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
        // The transport is opened here only for LAN auto-discovery. Only in that case does the
        // catch block close it again.
        val ownsTransport = request.autoDiscoverPeers && request.channelType == SyncChannelType.LAN
        val transientPeers = ConcurrentHashMap<String, SyncPeer>()
        if (ownsTransport) {
            // Clearing the config makes any concurrent discoverPeers call return empty until
            // initializeTransport installs the new one.
            this.localConfig = null
            this.latestRoleDecision = null
            // This temporary listener collects peers announced during probing, skipping this
            // device and other scopes. initializeTransport later replaces it.
            transport.setPeerDiscoveredListener { peer ->
                if (peer.profile.sn != request.sn && isSameSyncScope(probeProfile, peer.profile)) {
                    transientPeers[peer.profile.sn] = peer
                }
            }
            transport.open(probeProfile, request.localLocation, ::handleInboundMessage)
        }
        try {
            val discovered = if (request.autoDiscoverPeers) {
                locator.discoverPeers(probeProfile, request.localLocation)
            } else {
                emptyList()
            }
            recordDirectDiscovery(discovered, request.environment)
            // distinctBy keeps the first entry per sn. Freshly discovered peers therefore win over
            // transient ones, and transient ones win over retained copies.
            val candidates = (discovered + transientPeers.values + retainedPeers)
                .filter { it.profile.environment == request.environment }
                .distinctBy { it.profile.sn }
            val coordinatingCandidates = candidates
                .filter { canCoordinateShopCredentials(canonicalProfile, it.profile) }
            // discoverySucceeded is true only when discovery was requested and the locator reports
            // true. A null report counts as false.
            val decision = roleResolver.resolve(request, coordinatingCandidates).copy(
                discoverySucceeded = request.autoDiscoverPeers &&
                    locator.discoverySucceeded == true,
            )
            latestRoleDecision = decision
            val initResult = initializeTransport(
                config = SyncInitConfig(
                    localProfile = decision.localProfile,
                    localLocation = request.localLocation,
                    autoDiscoverPeers = false,
                ),
                listener = listener,
                transportAlreadyOpen = ownsTransport,
            )
            // initializeTransport was told not to discover, so the scan schedule is started here
            // instead.
            if (request.autoDiscoverPeers) discoveryScanSchedule.tryStart(elapsedRealtimeMillis(), force = true)
            // Peers that cannot receive business messages are kept even when the resolver's peer
            // list leaves them out.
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
            latestRoleDecision = latestRoleDecision?.copy(
                localProfile = currentConfig.localProfile,
                peers = visiblePeers,
                masterPeer = selectedMaster,
                decisionReason = resolveCurrentDecisionReason(selectedMaster),
                ready = resolveCurrentReady(selectedMaster),
            )
            notifyRoleDecisionChanged()
            return initResult.copy(
                localProfile = currentConfig.localProfile,
                discoveredPeers = visiblePeers,
            )
        } catch (error: Throwable) {
            // The transport is closed only if this call opened it, and the error is rethrown
            // unchanged.
            if (ownsTransport) transport.close()
            throw error
        }
    }

    fun discoverPeers(): List<SyncPeer> = discoverPeers(force = false, directOnly = false)

    /**
     * A refresh forces a scan and returns only peers found directly by that scan.
     */
    fun refreshPeers(): List<SyncPeer> = discoverPeers(force = true, directOnly = true)

    fun discoverPeersForRecovery(): List<SyncPeer> =
        discoverPeers(force = false, directOnly = true)

    /**
     * Runs a forced direct scan, but only if the local key id equals the master's. Returns true
     * only if the master is seen as host with the same sn, masterSinceMillis and key id.
     */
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
            // A scan is already running, so this call does not start another. It records whether
            // the running scan used a different key id than the one required.
            if (runningLatch != null) {
                requiredScanWasNotVisible = requiredHmacKeyId != null &&
                    activeDiscoveryHmacKeyId != requiredHmacKeyId
                currentConfig = null
                discoveryLatch = null
            } else {
                // If the schedule declines a scan, cached results are returned without scanning.
                if (!discoveryScanSchedule.tryStart(elapsedRealtimeMillis(), force)) {
                    return if (directOnly) {
                        lastDirectDiscoveryPeers
                    } else {
                        getPeers()
                    }
                }
                // The previous direct result is cleared first. If this scan fails, waiters then
                // read an empty list instead of a stale one.
                lastDirectDiscoveryPeers = emptyList()
                discoveryLatch = CountDownLatch(1)
                activeDiscoveryLatch = discoveryLatch
                activeDiscoveryHmacKeyId = configurationCandidate.localProfile.businessHmacKeyId
                currentConfig = configurationCandidate
                requiredScanWasNotVisible = false
            }
        }
        if (currentConfig == null || discoveryLatch == null) {
            // Another scan is running: wait for it outside the lock.
            CoreLogger.i(
                "DeviceDiscoveryTrace",
                "manager_wait_running_scan force=$force",
            )
            // Waits at most 3 seconds. A timeout leaves completed false.
            val completed = runningLatch?.await(3_000, TimeUnit.MILLISECONDS) == true
            if (requiredScanWasNotVisible) {
                // The running scan used another key id, so one retry is made after it finishes.
                // allowOldScanRetry=false stops a second retry.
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
                // After a timeout, direct-only callers get an empty list, while other callers
                // still get the cached peers.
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
            // A failure to recover listeners is logged and the scan continues. Cancellation is
            // still propagated.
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
            // On failure the decision is marked as unsuccessful and listeners are notified before
            // rethrowing. The finally block still releases the latch.
            val discovered = runCatching {
                locator.discoverPeers(
                    currentConfig.localProfile,
                    currentConfig.localLocation,
                )
            }.getOrElse { error ->
                latestRoleDecision = latestRoleDecision?.copy(
                    discoverySucceeded = false,
                )
                notifyRoleDecisionChanged()
                throw error
            }
            discovered.forEach { observePeerShop(currentConfig.localProfile, it) }
            recordDirectDiscovery(discovered)
            removeCachedPeersMovedToOtherShop(currentConfig.localProfile.shopId, discovered)
            // Peers found in this scan come first, so they replace cached copies with the same sn.
            val authenticatedPeers = (discovered + discoveredPeers.values)
                .distinctBy { it.profile.sn }
            applyDiscoveredPeers(normalizeMasterState(authenticatedPeers))
            registerInitialGenerationRepairPeers(discovered, preserveEstablishedMaster = false)

            val peers = getPeers()
            // Direct peers are taken from the normalized list, restricted to the sns found in this
            // scan.
            val directPeerSns = discovered.mapTo(linkedSetOf()) { it.profile.sn }
            val directPeers = peers.filter { it.profile.sn in directPeerSns }
            var result = if (directOnly) directPeers else peers
            // The config is read again because autoInitialize may have cleared it during the scan.
            // In that case all peers are returned, and the decision and direct cache are left
            // untouched.
            val activeConfig = localConfig
            if (activeConfig != null) {
                val masterPeer = selectMasterPeer(peers)
                latestRoleDecision = latestRoleDecision?.copy(
                    localProfile = activeConfig.localProfile,
                    peers = peers,
                    masterPeer = masterPeer,
                    decisionReason = resolveCurrentDecisionReason(masterPeer),
                    ready = resolveCurrentReady(masterPeer),
                    discoverySucceeded = locator.discoverySucceeded == true,
                )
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
            synchronized(discoveryLock) {
                // The active latch is cleared only if it is still this scan's latch. Waiters are
                // always released.
                if (activeDiscoveryLatch === discoveryLatch) {
                    activeDiscoveryLatch = null
                    activeDiscoveryHmacKeyId = null
                }
                discoveryLatch.countDown()
            }
        }
    }
}
