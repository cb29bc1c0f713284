package com.selvero.xyxpos.sync

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.LanLocationMetadata
import com.selvero.xyxpos.sync.core.PeerConnectionRoutes
import com.selvero.xyxpos.sync.core.SyncTransport
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncInitConfig
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.model.SyncRoleDecisionReason
import com.selvero.xyxpos.sync.model.canCoordinateShopCredentials
import com.selvero.xyxpos.sync.model.canHoldLeaderAuthority
import com.selvero.xyxpos.sync.model.canReceiveBusinessMessages
import com.selvero.xyxpos.sync.model.isSameSyncScope

class MasterSlaveSyncManager(
    private val transport: SyncTransport,
    private val wallClockMillis: () -> Long = System::currentTimeMillis
) {
    private val peerConnectionRoutes = PeerConnectionRoutes()
    private val peerActivityLock = Any()
    private val lastDirectDiscoveryAtBySn = mutableMapOf<String, Long>()

    @Volatile
    private var localConfig: SyncInitConfig? = null

    private fun recordDirectDiscovery(peers: List<SyncPeer>, environment: String) {
        val directPeers = peers
            .filter { it.profile.environment == environment && LanLocationMetadata.isUsableLocation(it.location) }
        // Returning early also skips pruning, so stale entries stay until a call sees at least one
        // direct peer.
        if (directPeers.isEmpty()) return
        directPeers.forEach(peerConnectionRoutes::observe)
        val now = wallClockMillis()
        synchronized(peerActivityLock) {
            directPeers.forEach { peer ->
                val sn = peer.profile.sn
                if (sn.isNotBlank()) lastDirectDiscoveryAtBySn[sn] = now
            }
            // Entries more than 120_000 ms older than this call's single timestamp are dropped.
            lastDirectDiscoveryAtBySn.entries.removeAll { (_, seenAt) ->
                now - seenAt > DIRECT_DISCOVERY_ACTIVE_WINDOW_MILLIS
            }
        }
    }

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

        // With no host in the local profile or business peers, visible-only peers pass through
        // unchanged.
        val normalizedVisible = if (businessHostSns == null) {
            visibleOnlyPeers
        } else {
            // Any visible-only peer still claiming host, other than the chosen business host, is
            // demoted with masterSinceMillis cleared, leaving one host.
            visibleOnlyPeers.map { peer ->
                if (peer.profile.sn != businessHostSns && peer.profile.isHost == true) {
                    peer.copy(profile = peer.profile.copy(isHost = false, masterSinceMillis = 0L))
                } else {
                    peer
                }
            }
        }

        // businessPeers come first, so when an sn appears in both lists distinctBy keeps the
        // business entry.
        return (businessPeers + normalizedVisible).distinctBy { it.profile.sn }
    }

    private fun applySingleMasterState(
        peers: List<SyncPeer>,
        masterProfile: SyncDeviceProfile
    ): List<SyncPeer> {
        // Without a local config the peer list is returned untouched and no role change happens.
        val current = localConfig ?: return peers
        val shouldBeHost = masterProfile.sn == current.localProfile.sn
        updateLocalRole(
            isHost = shouldBeHost,
            masterSinceMillis = if (shouldBeHost) masterProfile.masterSinceMillis else 0L
        )
        // Every peer is rewritten so only the master's sn holds isHost, and all others carry
        // masterSinceMillis 0.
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

    private fun updateLocalRole(isHost: Boolean?, masterSinceMillis: Long) {
        val current = localConfig ?: return
        // An unchanged role and masterSinceMillis return before touching the transport, so
        // repeated calls do not re-announce the device.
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
        // Only an isHost flip is logged; a masterSinceMillis change alone is silent.
        if (current.localProfile.isHost != isHost) {
            CoreLogger.i(
                "MasterSlaveSyncManager",
                "local isHost changed old=${current.localProfile.isHost}, new=$isHost, shopId=${current.localProfile.shopId}"
            )
        }
        // Runs after localConfig is replaced so the transport receives the new profile.
        transport.updateLocalDevice(requireConfig().localProfile, requireConfig().localLocation)
    }

    private fun selectMasterPeer(peers: Collection<SyncPeer>): SyncPeer? {
        // 作用：AD-only 模式下不自动争抢 Master，保证大屏角色稳定。
        val local = localConfig?.localProfile ?: return null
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

    private fun resolveCurrentDecisionReason(selectedMasterPeer: SyncPeer?): SyncRoleDecisionReason {
        // Branch order matters: an AD display reports INDEPENDENT_AD_DISPLAY even when it or a
        // peer is host.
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

    private fun resolveCurrentReady(selectedMasterPeer: SyncPeer?): Boolean {
        return requireConfig().localProfile.deviceType == SyncDeviceType.AD_DISPLAY ||
            requireConfig().localProfile.isHost == true ||
            selectedMasterPeer != null
    }

    private data class SwitchMasterCommand(
        val toSn: String,
        val epoch: Long,
        val leaseId: String
    )

    private fun encodeSwitchMasterCommand(fence: SyncLeaderFenceToken): String {
        return SWITCH_MASTER_COMMAND_PREFIX + org.json.JSONObject()
            .put("sn", fence.leaderSn)
            .put("epoch", fence.epoch)
            .put("leaseId", fence.leaseId)
    }

    private fun parseSwitchMasterCommand(commandBody: String): SwitchMasterCommand? {
        val payload = runCatching {
            // removePrefix leaves the body as is when the prefix is absent; malformed JSON becomes
            // null through runCatching.
            org.json.JSONObject(commandBody.removePrefix(SWITCH_MASTER_COMMAND_PREFIX))
        }.getOrNull() ?: return null
        val toSn = payload.optString("sn")
        val epoch = payload.optLong("epoch")
        val leaseId = payload.optString("leaseId")
        // optString and optLong fall back to empty and 0 for missing keys, so this rejects
        // commands lacking sn, a positive epoch or leaseId.
        if (toSn.isBlank() || epoch <= 0L || leaseId.isBlank()) return null
        return SwitchMasterCommand(toSn = toSn, epoch = epoch, leaseId = leaseId)
    }

    private companion object {
        private const val SWITCH_MASTER_COMMAND_PREFIX = "switch_master_v3:"
        private const val DIRECT_DISCOVERY_ACTIVE_WINDOW_MILLIS = 120_000L
        /**
         * maxWithOrNull picks the greatest: hosts beat non-hosts, then higher role priority, then
         * later masterSinceMillis and lastSeenAt; non-hosts rank by lastSeenAt; sn breaks ties.
         * Two hosts of equal priority with masterSinceMillis 1000 and 2000 yield the 2000 one.
         */
        val MASTER_PROFILE_COMPARATOR = compareBy<SyncDeviceProfile>(
            { if (it.isHost == true) 1 else 0 },
            { it.localRole.priority },
            { if (it.isHost == true) it.masterSinceMillis.coerceAtLeast(0L) else 0L },
            { if (it.isHost == true) it.lastSeenAt else 0L },
            { if (it.isHost == true) -1L else it.lastSeenAt },
            { it.sn }
        )

        /**
         * Same ordering as MASTER_PROFILE_COMPARATOR, but lastSeenAt and sn come from the peer
         * rather than its profile.
         */
        val MASTER_PEER_COMPARATOR = compareBy<SyncPeer>(
            { if (it.profile.isHost == true) 1 else 0 },
            { it.profile.localRole.priority },
            { if (it.profile.isHost == true) it.profile.masterSinceMillis.coerceAtLeast(0L) else 0L },
            { if (it.profile.isHost == true) it.lastSeenAt else 0L },
            { if (it.profile.isHost == true) -1L else it.lastSeenAt },
            { it.sn }
        )
    }
}
