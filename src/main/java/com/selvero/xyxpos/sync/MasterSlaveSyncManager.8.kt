package com.selvero.xyxpos.sync

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.SyncEventListener
import com.selvero.xyxpos.sync.core.SyncTransport
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncInitConfig
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncPayload
import com.selvero.xyxpos.sync.model.SyncPayloadType
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.model.SyncRoleDecision
import com.selvero.xyxpos.sync.model.SyncRoleDecisionReason
import com.selvero.xyxpos.sync.model.canCoordinateShopCredentials
import com.selvero.xyxpos.sync.model.canHoldLeaderAuthority
import com.selvero.xyxpos.sync.model.canReceiveBusinessMessages
import com.selvero.xyxpos.sync.model.isBusinessDataSecurityCompatible
import com.selvero.xyxpos.sync.model.isSameSyncScope
import org.json.JSONObject

class MasterSlaveSyncManager private constructor(
    private val transport: SyncTransport,
    private val wallClockMillis: () -> Long,
) {

    @Volatile
    private var listener: SyncEventListener? = null

    @Volatile
    private var localConfig: SyncInitConfig? = null

    @Volatile
    private var latestRoleDecision: SyncRoleDecision? = null

    @Volatile
    private var discoveredPeers: Map<String, SyncPeer> = emptyMap()

    @Volatile
    private var knownPeers: Map<String, SyncPeer> = emptyMap()

    @Volatile
    private var credentialBootstrapPeers: Map<String, SyncPeer> = emptyMap()

    @Volatile
    private var lastNotifiedRoleDecisionKey: String? = null

    private val peerActivityLock = Any()
    private val leaderFenceLock = Any()

    private val lastMissingPeerWarningAtBySn = mutableMapOf<String, Long>()

    private fun SyncPayload.requiresSameAppVersion(): Boolean {
        return when (type) {
            SyncPayloadType.DATA -> {
                // These business types pass between devices of differing app versions.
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
                // PING and the update actions skip the version check. Unparseable JSON yields
                // action "", which does require the same version.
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

    private fun SyncMessage.isQuietPresenceMessage(
        businessTypeName: String?
    ): Boolean {
        return when (businessTypeName) {
            "DEVICE_HEARTBEAT", "STAFF_SESSION_HEARTBEAT", "DEVICE_HEARTBEAT_ACK" -> true
            else -> false
        }
    }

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
        // With no candidates, no map or listener is touched.
        if (repairCandidates.isEmpty()) return

        // Each map is replaced by a fresh copy rather than mutated, so readers of the volatile
        // field see either the old map or the new one.
        knownPeers = knownPeers.toMutableMap().apply {
            repairCandidates.forEach { put(it.profile.sn, it) }
        }
        credentialBootstrapPeers = credentialBootstrapPeers.toMutableMap().apply {
            repairCandidates.forEach { put(it.profile.sn, it) }
        }
        if (notifyDiscovery) {
            // The listener is read once, so every candidate goes to the same listener.
            val currentListener = listener
            repairCandidates.forEach { currentListener?.onPeerDiscovered(it) }
        }
    }

    private fun shouldLogMissingPeer(sn: String): Boolean {
        val now = wallClockMillis()
        return synchronized(peerActivityLock) {
            // Entries older than the interval are dropped, so the map holds only serials warned
            // about in the last 5 s.
            lastMissingPeerWarningAtBySn.entries.removeAll { now - it.value >= MISSING_PEER_WARNING_INTERVAL_MS }
            val lastLoggedAt = lastMissingPeerWarningAtBySn[sn] ?: 0L
            // Example: last logged at 10_000, so 14_999 is suppressed and 15_000 logs and
            // restamps.
            if (now - lastLoggedAt < MISSING_PEER_WARNING_INTERVAL_MS) {
                false
            } else {
                lastMissingPeerWarningAtBySn[sn] = now
                true
            }
        }
    }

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
                // The returns inside this block leave handleCommandMessage entirely, so a rejected
                // command never reaches notifyRoleDecisionChanged. applied is false when
                // applyMasterSwitchState refuses the target.
                val applied = synchronized(leaderFenceLock) {
                    // Runs under the fence lock, before any state is read. If it throws, nothing
                    // is applied and the exception propagates.
                    validateOrigin()
                    val config = localConfig ?: return
                    val currentMaster = currentServingMasterProfileLocked()
                    // With no serving master the token is 0, so any positive epoch passes the
                    // newer check.
                    val currentToken = currentMaster?.masterSinceMillis ?: 0L
                    // The expected lease id is rebuilt from the local shop id, the target and the
                    // epoch. The command is accepted only if its own leaseId matches it.
                    val currentServingLeaseId = servingRoleLeaseId(
                        shopId = config.localProfile.shopId,
                        leaderSn = command.targetSn,
                        revision = command.epoch
                    )
                    // Only the current master or the target itself may announce a switch.
                    val fromCurrentLeader = message.fromSn == currentMaster?.sn ||
                        message.fromSn == command.targetSn
                    // Example: current token 100 held by "A". Epoch 101 wins outright. Epoch 100
                    // wins only if targetSn >= "A", so "B" or "A" again is accepted.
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

    private fun applyMasterSwitchState(targetSn: String, masterSinceMillis: Long): Boolean {
        val config = localConfig ?: return false
        // The target must be the local device or a discovered peer whose type can hold leader
        // authority. An unknown serial is refused.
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
        // Only the target keeps the epoch as masterSinceMillis; every other profile is reset to 0.
        localConfig = config.copy(
            localProfile = config.localProfile.copy(
                isHost = isLocalTarget,
                masterSinceMillis = if (isLocalTarget) masterSinceMillis else 0L
            )
        )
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
        applyDiscoveredPeers(peers)

        val masterPeer = selectMasterPeer(peers)
        val previousDecision = latestRoleDecision
        // If no decision exists yet this stays null, and notifyRoleDecisionChanged then does
        // nothing.
        latestRoleDecision = previousDecision?.copy(
            localProfile = requireConfig().localProfile,
            peers = peers,
            selectedMasterPeer = masterPeer,
            reason = resolveCurrentDecisionReason(masterPeer),
            discoveryConfirmed = true
        )
        return true
    }

    private fun notifyRoleDecisionChanged() {
        val decision = latestRoleDecision ?: return
        // The key covers every field that should trigger a callback. discoveryConfirmed counts
        // only while waiting for a master.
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
            // Peers are sorted by sn so that a change in discovery order alone does not produce a
            // new key.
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
        // Identical keys suppress repeat callbacks.
        if (decisionKey == lastNotifiedRoleDecisionKey) return
        lastNotifiedRoleDecisionKey = decisionKey
        listener?.onRoleDecisionChanged(decision)
    }

    private fun requireConfig(): SyncInitConfig {
        return localConfig
            ?: error("MasterSlaveSyncManager has not been initialized.")
    }

    private fun normalizeMasterState(
        peers: List<SyncPeer>
    ): List<SyncPeer> {
        val config = localConfig ?: return peers
        val previousMasterSn = latestRoleDecision?.selectedMasterPeer?.profile
        val inDomainPeers = peers.filter { config.localProfile.isSameSyncScope(it.profile) }
        // If the previous master reappears with an older stamp, it gets its host claim and
        // previous stamp back. It must keep the same device type, be able to lead, and be security
        // compatible.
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
        // negotiablePeers and confirmedPeers split stampedPeers by complementary conditions. Only
        // confirmed peers take part in the election.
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
        // localConfig is read again here so the local host claim reflects the current profile.
        val authoritativeLocal = localConfig ?: config
        val localHostCandidate =
            authoritativeLocal.localProfile.takeIf {
                it.deviceType.canHoldLeaderAuthority() && it.isHost == true
            }
        // Candidates are the local profile and confirmed peers that claim host and may lead. The
        // comparator picks one of them.
        val electedMaster = (
            listOfNotNull(localHostCandidate) +
            confirmedPeers.map { it.profile }
                .filter { it.deviceType.canHoldLeaderAuthority() && it.isHost == true }
        ).maxWithOrNull(MASTER_PROFILE_COMPARATOR)

        // With no candidate, the local device is demoted and peers are merged unchanged.
        if (electedMaster == null) {
            updateLocalRole(isHost = false, masterSinceMillis = 0L)
            return mergeVisiblePeers(confirmedPeers, negotiablePeers)
        }

        return mergeVisiblePeers(
            applySingleMasterState(confirmedPeers, electedMaster),
            negotiablePeers
        )
    }

    private companion object {
        const val TAG = "MasterSlaveSyncManager"
        const val MISSING_PEER_WARNING_INTERVAL_MS = 5_000L

        /**
         * maxWithOrNull picks the highest masterSinceMillis. On a tie, the descending sn order
         * makes the smaller sn win: with "A" and "B" both at 100, "A" is elected.
         */
        val MASTER_PROFILE_COMPARATOR = compareBy<SyncDeviceProfile> { it.masterSinceMillis }
            .thenByDescending { it.sn }
    }
}
