package com.selvero.xyxpos.sync

import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.LanLocationMetadata
import com.selvero.xyxpos.sync.core.PeerConnectionRoutes
import com.selvero.xyxpos.sync.core.SyncEventListener
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncInitConfig
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.model.SyncRoleDecision
import com.selvero.xyxpos.sync.model.canHoldLeaderAuthority
import com.selvero.xyxpos.sync.model.canReceiveBusinessMessages
import com.selvero.xyxpos.sync.model.isBusinessDataSecurityCompatible
import com.selvero.xyxpos.sync.model.isSameSyncScope
import java.util.concurrent.ConcurrentHashMap

class MasterSlaveSyncManager {

    private companion object {
        private const val TAG = "MasterSlaveSyncManager"
    }

    @Volatile
    private var listener: SyncEventListener? = null

    @Volatile
    private var localConfig: SyncInitConfig? = null

    @Volatile
    private var latestRoleDecision: SyncRoleDecision? = null

    @Volatile
    private var discoveredPeers: Map<String, SyncPeer> = emptyMap()

    private val peerConnectionRoutes = PeerConnectionRoutes()

    @Volatile
    private var knownPeers: Map<String, SyncPeer> = emptyMap()

    @Volatile
    private var credentialBootstrapPeers: Map<String, SyncPeer> = emptyMap()

    private val leaderFenceLock = Any()

    /**
     * 返回当前校验过的本机 serving master write authority。
     *
     * 只看本机身份、最新成员快照和选主结果是否仍然一致。
     */
    fun currentLocalTransactionFenceAuthority(): GoodsInventoryWriteAuthority.ServingMaster? {
        // Authority is returned only when the serving master is this device. A remote master
        // yields null, so callers treat it as unavailable.
        return synchronized(leaderFenceLock) {
            currentServingMasterProfileLocked()
                ?.takeIf { profile -> profile.sn == localConfig?.localProfile?.sn }
                ?.toServingMasterFenceToken()
                ?.toServingMasterAuthority()
        }
    }

    /**
     * An authority for a different shop is treated the same as having none, and the result carries
     * a fixed reason.
     */
    private fun currentGoodsInventoryWriteAuthority(shopId: Long): GoodsInventoryWriteAuthority {
        return currentLocalTransactionFenceAuthority()
            ?.takeIf { authority -> authority.shopId == shopId }
            ?: GoodsInventoryWriteAuthority.Unavailable(shopId, "local_serving_master_unavailable")
    }

    /**
     * The local profile serves only when no peer is selected and the decision is ready. Otherwise
     * the selected peer serves only if it is a host that can hold leader authority and is in the
     * same sync scope.
     */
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
        // Never lets the epoch fall below 1, even when masterSinceMillis is 0 or negative. For
        // example, masterSinceMillis 0 gives epoch 1 and, in shop 12 with sn "A1", lease id
        // "serving-isHost:12:A1:1".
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
        // The lease id is built only from shop, leader sn and revision. The same master in the
        // same term always gets the same id.
        return "serving-isHost:$shopId:$leaderSn:$revision"
    }

    private val discoveryLock = Any()
    private val peerActivityLock = Any()
    private val lastMissingPeerWarningAtBySn = mutableMapOf<String, Long>()
    private val lastDirectDiscoveryAtBySn = mutableMapOf<String, Long>()
    private val devicePresenceAt = ConcurrentHashMap<String, Long>()

    internal fun registerTransportDiscoveredPeer(peer: SyncPeer) {
        val config = localConfig ?: return
        // Peers from another environment are ignored before any shop observation or cache change.
        if (peer.profile.environment != config.localProfile.environment) {
            return
        }
        observePeerShop(config.localProfile, peer)
        val localShopId = config.localProfile.shopId
        val peerShopId = peer.profile.shopId
        // A peer reporting a different positive shop is purged from all caches. If anything was
        // removed, the role decision is recomputed. The peer itself is never accepted.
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
        // Acceptance needs a non-blank foreign sn, the same sync scope and a usable LAN location.
        if (
            peer.profile.sn.isNotBlank() &&
            peer.profile.sn != config.localProfile.sn &&
            config.localProfile.isSameSyncScope(peer.profile) &&
            LanLocationMetadata.isUsableLocation(peer.location)
        ) {
            recordDirectDiscovery(listOf(peer))
            // The new peer comes first, so distinctBy keeps it over a cached entry with the same
            // sn.
            val discoveredBySn = synchronized(discoveryLock) {
                (listOf(peer) + discoveredPeers.values)
                    .distinctBy { item -> item.profile.sn }
            }
            val mergedPeers = normalizeMasterState(discoveredBySn)
            applyDiscoveredPeers(mergedPeers)
            registerInitialGenerationRepairPeers(listOf(peer), notifyDiscovery = false)
            val currentPeers = getPeers()
            val selectedPeer = selectMasterPeer(currentPeers)
            // copy on a null decision stays null. Before the first decision, peers are merged but
            // no decision is created here.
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

    private fun removeCachedPeersMovedToOtherShop(
        localShopId: Long,
        discoveredNow: List<SyncPeer>,
    ): Set<String> {
        // With an unknown local shop (0 or less), nothing is ever purged.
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
        // The volatile maps are replaced with filtered copies rather than mutated, so readers
        // never see a partly filtered map.
        discoveredPeers = discoveredPeers.filterKeys { sn -> sn !in movedSns }
        knownPeers = knownPeers.filterKeys { sn -> sn !in movedSns }
        credentialBootstrapPeers = credentialBootstrapPeers.filterKeys { sn -> sn !in movedSns }
        movedSns.forEach { sn ->
            peerConnectionRoutes.remove(sn)
            devicePresenceAt.remove(sn)
            // These two maps are plain mutable maps and are only touched under peerActivityLock.
            synchronized(peerActivityLock) {
                lastMissingPeerWarningAtBySn.remove(sn)
                lastDirectDiscoveryAtBySn.remove(sn)
            }
        }
        CoreLogger.w(TAG, "remove peers moved to other shop localShop=$localShopId sns=${movedSns.joinToString()}")
        return movedSns
    }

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
        // Listener failures are logged and swallowed so discovery keeps going.
        try {
            listener?.onPeerShopObserved(local.shopId, peer)
        } catch (error: Exception) {
            CoreLogger.e(TAG, "设备归属清理失败 localShop=${local.shopId} peer=$peer", error)
        }
    }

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

    private fun applyDiscoveredPeers(peers: List<SyncPeer>) {
        val config = localConfig ?: return
        val localShopId = config.localProfile.shopId
        val eligiblePeers = peers
            .filter { peer -> config.localProfile.isSameSyncScope(peer.profile) }
            .distinctBy { peer -> peer.profile.sn }
        // Peers with no connection route are left out of this merge. Previously cached entries for
        // them are kept.
        val physicalPeers = eligiblePeers.mapNotNull { peer ->
            val active = peerConnectionRoutes.locations(peer).firstOrNull() ?: return@mapNotNull null
            peer.copy(location = active)
        }
        knownPeers = knownPeers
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
                // A peer that is compatible with the security policy leaves the bootstrap table.
                // One that is incompatible but can receive business messages is added. Any other
                // peer keeps its existing entry.
                physicalPeers.forEach { peer ->
                    if (isBusinessDataSecurityCompatible(config.localProfile, peer.profile)) {
                        remove(peer.profile.sn)
                    } else if (peer.profile.canReceiveBusinessMessages()) {
                        put(peer.profile.sn, peer)
                    }
                }
            }
            .toMap()
        val previousPeersBySn = discoveredPeers
            .filterValues { peer -> config.localProfile.isSameSyncScope(peer.profile) }
        // Cached peers that are now out of scope are dropped from discoveredPeers and logged.
        val staleSnBeforeMerge = discoveredPeers.keys - previousPeersBySn.keys
        if (staleSnBeforeMerge.isNotEmpty()) {
            CoreLogger.w(
                TAG,
                "drop cached peers from other shop localShopId=$localShopId, sns=${staleSnBeforeMerge.joinToString()}",
            )
        }
        // Insertion order keeps previous peers first. A rediscovered sn replaces its old entry in
        // place.
        val mergedPeersBySn = LinkedHashMap<String, SyncPeer>().apply {
            putAll(previousPeersBySn)
            physicalPeers.forEach { peer ->
                put(peer.profile.sn, peer)
            }
        }
        discoveredPeers = mergedPeersBySn.toMap()
        // The listener is read once so every notification in this pass goes to the same instance.
        val currentListener = listener
        // Notifies only for a new sn or a changed profile. A location change alone does not
        // notify.
        mergedPeersBySn
            .values
            .filter { it.profile.canReceiveBusinessMessages() && config.localProfile.isSameSyncScope(it.profile) }
            .filter { peer -> previousPeersBySn[peer.profile.sn]?.profile != peer.profile }
            .forEach { peer ->
                currentListener?.onPeerDiscovered(peer)
            }
    }

}
