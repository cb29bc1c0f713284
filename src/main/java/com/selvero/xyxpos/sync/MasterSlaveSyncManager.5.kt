package com.selvero.xyxpos.sync

import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.DevicePresenceFailureLog
import com.selvero.xyxpos.sync.core.DiscoveryScanSchedule
import com.selvero.xyxpos.sync.core.PeerConnectionRoutes
import com.selvero.xyxpos.sync.core.SyncEventListener
import com.selvero.xyxpos.sync.core.SyncLeaderFenceRejectedException
import com.selvero.xyxpos.sync.core.SyncLeaderFenceRejection
import com.selvero.xyxpos.sync.core.SyncLogRateLimiter
import com.selvero.xyxpos.sync.core.SyncTransport
import com.selvero.xyxpos.sync.metrics.SyncTransportControlMetrics
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncInitConfig
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncPayload
import com.selvero.xyxpos.sync.model.SyncPayloadType
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.model.SyncRoleDecision
import com.selvero.xyxpos.sync.model.SyncRoleDecisionReason
import com.selvero.xyxpos.sync.model.canHoldLeaderAuthority
import com.selvero.xyxpos.sync.model.canReceiveBusinessMessages
import com.selvero.xyxpos.sync.model.isSameSyncScope
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * Coordinates master and slave roles using leader fence tokens. wallClockMillis supplies fence
 * epochs, and elapsedRealtimeMillis supplies durations and log rate limiting.
 */
class MasterSlaveSyncManager(
    private val transport: SyncTransport,
    private val wallClockMillis: () -> Long,
    private val elapsedRealtimeMillis: () -> Long
) {
    @Volatile
    private var localConfig: SyncInitConfig? = null

    @Volatile
    private var listener: SyncEventListener? = null

    @Volatile
    private var latestRoleDecision: SyncRoleDecision? = null

    @Volatile
    private var lastNotifiedRoleDecisionKey: String = ""

    @Volatile
    private var discoveredPeers: Map<String, SyncPeer> = emptyMap()

    @Volatile
    private var knownPeers: Map<String, SyncPeer> = emptyMap()

    private val peerConnectionRoutes = PeerConnectionRoutes()
    private val discoveryScanSchedule = DiscoveryScanSchedule()
    private val devicePresenceAt = ConcurrentHashMap<String, Long>()
    private val devicePresenceFailureLog = DevicePresenceFailureLog()

    private val lastMissingPeerWarningAtBySn: MutableMap<String, Long> = mutableMapOf()
    private val lastDirectDiscoveryAtBySn: MutableMap<String, Long> = mutableMapOf()
    private val sendFailureLogLimiter: SyncLogRateLimiter = SyncLogRateLimiter(
        nowMillis = elapsedRealtimeMillis
    )

    private val peerActivityLock = Object()
    /**
     * Every fence check, plan and commit holds this lock, so a validation cannot interleave with a
     * master switch.
     */
    private val leaderFenceLock = Object()

    /**
     * The identity hash ties the registry provider to this instance, so release clears only the
     * provider this manager registered.
     */
    private val inventoryAuthorityOwnerToken = "master_slave_sync@${System.identityHashCode(this)}"

    /**
     * 校验角色协调来源：来源须为远端的当前服务主机，且令牌与当前租约一致。
     */
    fun requireValidatedRoleCoordinatorAuthority(
        token: SyncLeaderFenceToken?,
        sourceSn: String
    ): GoodsInventoryWriteAuthority.ServingMaster = synchronized(leaderFenceLock) {
        val config = requireConfig()
        val activeProfile = currentServingMasterProfileLocked()
            ?: throw SyncLeaderFenceRejectedException(SyncLeaderFenceRejection.MASTER_UNAVAILABLE)
        val activeToken = activeProfile.toServingMasterFenceToken()
        // Unlike the transaction check, the token is compared before the source, so a stale token
        // gets TOKEN_MISMATCH whatever the source.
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
        val local = requireConfig().localProfile
        val activeProfile = currentServingMasterProfileLocked()
            ?: throw SyncLeaderFenceRejectedException(SyncLeaderFenceRejection.MASTER_UNAVAILABLE)
        val activeToken = activeProfile.toServingMasterFenceToken()
        val localIsLeader = local.sn == activeProfile.sn
        // When the local device is the leader any source passes this step. Otherwise the source
        // must be the leader. The source is checked before the token, so a wrong source gets
        // SOURCE_NOT_LEADER_EDGE even with a bad token.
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
        validateOrigin()
        val localProfile = requireConfig().localProfile
        val targetProfile =
            if (localProfile.sn == fence.leaderSn) localProfile
            else discoveredPeers[fence.leaderSn]?.profile
        // A malformed proposal fails with IllegalArgumentException, while a stale one fails with
        // IllegalStateException from check, so callers can tell the two apart.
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
        // On an equal epoch a proposal passes only when its leaderSn sorts at or after the current
        // master's sn. Re-proposing the same leader and epoch is therefore accepted, while a lower
        // sn at the same epoch is superseded.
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
        val newFence = synchronized(leaderFenceLock) {
            validateOrigin()
            val config = requireConfig()
            // oldMasterSn is only used in the success log.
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
            // A current master whose masterSinceMillis is 0 is switched again to get a real epoch.
            // A differing approved fence also forces a fresh commit instead of returning the
            // existing token.
            if (current && currentProfile != null && currentProfile.masterSinceMillis > 0L &&
                (approvedFence == null || approvedFence == currentProfile.toServingMasterFenceToken())
            ) {
                validateOrigin()
                return currentProfile.toServingMasterFenceToken()
            }
            val currentEpoch = currentProfile?.masterSinceMillis ?: 0L
            // An approved fence keeps its own epoch instead of reading the local clock, so the
            // committed epoch matches the approved proposal.
            val switchEpoch = approvedFence?.epoch ?: maxOf(
                wallClockMillis(),
                currentEpoch + 1L,
                1L
            )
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
            // The origin is checked again after all validations, immediately before any role state
            // changes.
            validateOrigin()
            if (!applyMasterSwitchState(targetSn, switchEpoch)) {
                return null
            }
            // The returned token is built from the profile as stored after the switch, not from
            // switchEpoch directly.
            val applied = requireConfig().localProfile.takeIf { it.sn == targetSn }
                ?: discoveredPeers[targetSn]?.profile
                ?: return null
            applied.toServingMasterFenceToken() to oldMasterSn
        }
        // Notification and logging run only after leaderFenceLock is released, and only when a
        // fence was committed.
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
            // The nested synchronized on leaderFenceLock is reentrant, so this call does not
            // block. A fence that is no longer the local leader's leaves state untouched.
            if (currentLocalLeaderFenceToken() != fence) return@synchronized false
            updateLocalRole(isHost = false, masterSinceMillis = 0L)
            // A null decision stays null; only an existing decision is rewritten to the waiting
            // state.
            latestRoleDecision = latestRoleDecision?.copy(
                localProfile = requireConfig().localProfile,
                masterLocal = null,
                reason = SyncRoleDecisionReason.NO_MASTER_FOUND_WAITS,
                needsConnect = false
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
        validatePublishMasterSwitch(validateOrigin, switchFence)
        val switchPayload = encodeSwitchMasterCommand(switchFence)
        // Advertising displays never receive the switch command and are not counted as eligible.
        val targets = getBusinessPeers()
            .filter { peer -> peer.profile.deviceType != SyncDeviceType.AD_DISPLAY }
            .map { peer -> peer.profile.sn }
        val scanStartedAt = elapsedRealtimeMillis()
        // Targets are sent to one after another. A token change detected inside sendToPeer is
        // caught as a failed send, but the check after the send rethrows it, stopping the
        // remaining sends and skipping the metrics.
        val unacknowledged = targets.filter { targetSn ->
            validatePublishMasterSwitch(validateOrigin, switchFence)
            val sent = try {
                sendToPeer(
                    peerSn = targetSn,
                    payload = SyncPayload(
                        payloadType = SyncPayloadType.COMMAND,
                        payload = switchPayload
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
            flow = "SWITCH_MASTER_COMMAND",
            phase = "leader_topology",
            mode = "master_switch_broadcast",
            eligibleCount = targets.size,
            writtenCount = targets.size - unacknowledged.size,
            encryptedPayloadBytes = SyncTransportControlMetrics.utf8Bytes(switchPayload),
            controlPlaneDurationMillis = (elapsedRealtimeMillis() - scanStartedAt).coerceAtLeast(0L)
        )
        return unacknowledged
    }

    fun release() {
        // The inventory write authority is withdrawn first, before any role state is cleared.
        GoodsInventoryWriteAuthorityRegistry.clearProvider(inventoryAuthorityOwnerToken)
        localConfig = null
        listener = null
        latestRoleDecision = null
        lastNotifiedRoleDecisionKey = ""
        discoveredPeers = emptyMap()
        devicePresenceAt.clear()
        devicePresenceFailureLog.clear()
        knownPeers = emptyMap()
        peerConnectionRoutes.clear()
        discoveryScanSchedule.reset()
        // These two maps are plain mutable maps and are only touched under peerActivityLock.
        synchronized(peerActivityLock) {
            lastMissingPeerWarningAtBySn.clear()
            lastDirectDiscoveryAtBySn.clear()
        }
        sendFailureLogLimiter.clear()
        // The discovery listener is detached before the transport closes.
        transport.setPeerDiscoveredListener(null)
        transport.close()
        CoreLogger.i("MasterSlaveSyncManager", "release sync manager")
    }
}
