package com.selvero.xyxpos.sync

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.LanDeviceMembership
import com.selvero.xyxpos.sync.core.LanLocationMetadata
import com.selvero.xyxpos.sync.message.BusinessMessageCodec
import com.selvero.xyxpos.sync.model.SyncDeviceCapability
import com.selvero.xyxpos.sync.model.SyncDeviceLocation
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncPayload
import com.selvero.xyxpos.sync.model.SyncPayloadType
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.model.SyncRoleDecision
import com.selvero.xyxpos.sync.model.canCoordinateShopCredentials
import com.selvero.xyxpos.sync.model.canHoldLeaderAuthority
import com.selvero.xyxpos.sync.model.canReceiveBusinessMessages
import com.selvero.xyxpos.sync.model.isBusinessDataSecurityCompatible
import com.selvero.xyxpos.sync.model.isSameSyncScope

import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

class MasterSlaveSyncManager(
    private val wallClockMillis: () -> Long = { System.currentTimeMillis() },
) {
    /**
     * 最近一次的局域网角色决策。
     */
    @Volatile
    var latestRoleDecision: SyncRoleDecision? = null
        private set

    /**
     * 向指定设备发送成员变更通知。
     *
     * 目标设备未知、不在同一同步作用域或未声明成员管理能力时返回 false。
     */
    fun sendDeviceMembership(
        peerSn: String,
        payload: SyncPayload,
    ): Boolean {
        // Without local config nothing is sent.
        val config = localConfig ?: return false

        // 只有 DEVICE_LIST_CHANGED 业务消息走成员管理通道。
        if (
            payload.type == SyncPayloadType.DATA &&
            BusinessMessageCodec.peekBusinessTypeName(payload.body) == "DEVICE_LIST_CHANGED"
        ) {
            // A discovered record takes precedence over the known-peer ledger.
            val peer =
                discoveredPeers[peerSn] ?: knownPeers[peerSn] ?: return false
            if (!isSameSyncScope(config.localProfile, peer.profile)) {
                return false
            }
            if (SyncDeviceCapability.DEVICE_DIRECTORY_V1 !in peer.profile.capabilities) {
                // add returns true only on first insertion, so the warning is logged once per
                // peer. It logs again only after the peer has declared the capability and later
                // lost it.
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
            // Clears the warning suppression once the peer declares the capability.
            unsupportedMembershipPeers.remove(peerSn)
            val message =
                SyncMessage(
                    fromSn = config.localProfile.sn,
                    shopId = config.localProfile.shopId,
                    toSn = peerSn,
                    payload = payload,
                    environmentName = config.localProfile.environment,
                )
            return try {
                LanDeviceMembership.send(
                    peer = peer,
                    message = message,
                    candidateLocations = peerConnectionLocations(peer),
                    verifyInitialization = {
                        val current = requireConfig()
                        if (current.localProfile.shopId != config.localProfile.shopId ||
                            current.localProfile.environment != config.localProfile.environment ||
                            current.localProfile.sn != config.localProfile.sn
                        ) {
                            // Aborts the send if this device's shop, environment or serial changed
                            // after the config snapshot was taken, so a message built for the old
                            // scope is never delivered.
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
                // Logging happens before the rethrow, so cancellations and interrupts are also
                // recorded. They propagate so the caller's cancellation or thread interrupt is not
                // swallowed. SocketTimeoutException is an InterruptedIOException, so it is
                // excluded and ends as an ordinary failure (false).
                if (e is CancellationException) throw e
                if (e is InterruptedIOException && e !is SocketTimeoutException) {
                    throw e
                }
                false
            }
        }
        // Payloads other than DEVICE_LIST_CHANGED data never use this channel.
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
    val peers: List<SyncPeer>
        get() = discoveredPeers.values.toList()

    /** 获取可接收业务消息、同店且业务数据安全策略兼容的已发现设备。 */
    fun getBusinessPeers(): List<SyncPeer> {
        // Without local config no peer qualifies.
        val localProfile = localConfig?.localProfile ?: return emptyList()
        return discoveredPeers.values.filter { peer ->
            canReceiveBusinessMessages(peer.profile) &&
                isSameSyncScope(localProfile, peer.profile) &&
                isBusinessDataSecurityCompatible(localProfile, peer.profile)
        }
    }

    /** 返回已知设备列表的快照。 */
    fun getKnownPeers(): List<SyncPeer> = knownPeers.values.toList()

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
        val localProfile = localConfig?.localProfile ?: return null
        return knownPeers.values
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
        // Blank serials and the local device are never forgotten.
        if (sn.isBlank() || sn == localConfig?.localProfile?.sn) return false

        // Evaluated before removal, so the result reports whether a live or known record existed.
        // Cleanup still runs when neither did.
        val removedLiveRecord = discoveredPeers.containsKey(sn) || knownPeers.containsKey(sn)

        devicePresenceFailureLog.finish(sn, "设备资料已移除，结束记录")
        synchronized(peerActivityLock) {
            lastMissingPeerWarningAtBySn.remove(sn)
            lastDirectDiscoveryAtBySn.remove(sn)
        }
        devicePresenceAt.remove(sn)
        // Each map is replaced by a filtered copy rather than mutated in place.
        discoveredPeers = discoveredPeers.filterKeys { it != sn }
        knownPeers = knownPeers.filterKeys { it != sn }
        credentialBootstrapPeers = credentialBootstrapPeers.filterKeys { it != sn }
        refreshCurrentRoleDecision()
        return removedLiveRecord
    }

    /** 返回最近一次直接发现该设备距离当前墙钟的毫秒数；没有直接发现记录时返回 null。 */
    fun getDirectDiscoveryAgeMillis(
        sn: String,
        nowMillis: Long = wallClockMillis(),
    ): Long? {
        if (sn.isBlank()) return null
        return synchronized(peerActivityLock) {
            // Clamped at 0 so a wall clock that moved backwards never yields a negative age.
            // Example: recorded 10_000, now 9_500 gives 0.
            lastDirectDiscoveryAtBySn[sn]?.let { (nowMillis - it).coerceAtLeast(0L) }
        }
    }

    /**
     * 从发现列表移除指定对端，并让其连接路线等待重新发现。
     */
    fun markPeerOffline(sn: String): Boolean {
        if (sn.isBlank() || localConfig == null || !discoveredPeers.containsKey(sn)) {
            return false
        }

        synchronized(peerActivityLock) {
            lastMissingPeerWarningAtBySn.remove(sn)
        }
        discoveredPeers = discoveredPeers.filterKeys { it != sn }
        peerConnectionRoutes.rediscover(sn)
        // Master state is renormalized because the removed peer may have been the master.
        applyDiscoveredPeers(normalizeMasterState(discoveredPeers.values.toList()))

        val peers = this.peers
        // localConfig is read again; if it was cleared meanwhile, the peer is still reported as
        // removed.
        val config = localConfig ?: return true
        val selectedMaster = selectMasterPeer(peers)
        // Only an existing decision is updated; a null decision stays null.
        latestRoleDecision =
            latestRoleDecision?.copy(
                localProfile = config.localProfile,
                peers = peers,
                masterPeer = selectedMaster,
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
        if (sn.isBlank()) {
            return false
        }
        val config = localConfig ?: return false
        // Guards against a null profile even though config is present.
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
        val config = localConfig ?: return false
        val peer = discoveredPeers[sn] ?: return false
        // The heartbeat's device type must match the recorded one, and only types that can hold
        // leader authority may claim host.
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
                // A host claim with a zero or negative revision is rejected outright.
                if (roleRevision <= 0L) return false
                roleRevision
            } else {
                0L
            }
        // A heartbeat applies only if it flips the host flag or raises the revision. Example: a
        // stored host at revision 5 ignores revision 5 or 4 and accepts 6. Duplicate and stale
        // heartbeats return false.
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

        // normalizeMasterState may override the requested change, so the result is judged by the
        // profile actually stored, not by updatedPeer.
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
            val localProfile = localConfig?.localProfile ?: return@synchronized null
            // An ad display takes its source from business-eligible host peers; other devices use
            // the serving master profile.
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
            currentServingMasterProfileLocked()?.toServingMasterFenceToken()
        }
}
