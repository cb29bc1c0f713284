/*
 * Decides whether this device acts as sync master, follows a discovered master, or waits, based on
 * its auto-init request and the peers seen so far. Peers are first narrowed to those that accept
 * business messages and share the local sync scope. Among those, the host-flagged, master-capable
 * peer ordered highest by masterSinceMillis and then by sn becomes the candidate. A persisted
 * master state for this device competes against that candidate under the same ordering. The when
 * block takes the first matching case, logs the decision and returns it.
 */
package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.model.SyncAutoInitRequest
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.model.SyncRoleDecision
import com.selvero.xyxpos.sync.model.SyncRoleDecisionReason
import com.selvero.xyxpos.sync.model.canReceiveBusinessMessages
import com.selvero.xyxpos.sync.model.canServeAsMaster
import com.selvero.xyxpos.sync.model.isSameSyncScope

class SyncRoleResolver {
    fun resolve(
        request: SyncAutoInitRequest,
        discoveredPeers: List<SyncPeer>
    ): SyncRoleDecision {
        // The base profile copies the request fields, with isHost unset and masterSinceMillis 0.
        // Each branch copies it and sets the role.
        val baseProfile = SyncDeviceProfile(
            sn = request.sn,
            shopId = request.shopId,
            displayName = request.displayName,
            isHost = null,
            deviceType = request.deviceType,
            kdsWorkResponsibilities = request.kdsWorkResponsibilities,
            kdsBoundStallIds = request.kdsBoundStallIds,
            capabilities = request.capabilities,
            masterSinceMillis = 0L,
            businessProtocolVersion = request.businessProtocolVersion,
            masterDataVersion = request.masterDataVersion,
            businessHmacKeyId = request.businessHmacKeyId,
            appVersion = request.appVersion,
            environment = request.environment
        )

        // 只保留可接收业务消息且与本机同步范围一致的对端。
        val comparablePeers = discoveredPeers
            .filter { peer ->
                canReceiveBusinessMessages(peer.profile) &&
                    isSameSyncScope(
                        local = baseProfile,
                        remote = peer.profile
                    )
            }

        // maxWithOrNull yields null when no comparable peer is a host. Ties on masterSinceMillis
        // go to the larger sn.
        val discoveredMasterPeer = comparablePeers
            .filter { peer ->
                canServeAsMaster(peer.profile.deviceType) &&
                    peer.profile.isHost == true
            }
            .maxWithOrNull(MASTER_PEER_COMPARATOR)

        // The persisted state restores local mastership only when it names this device's sn, shop
        // and environment, has a positive start time, and the device type can serve as master.
        val persistedMasterProfile = request.persistedMasterState
            ?.takeIf { state ->
                state.environment == request.environment &&
                    state.shopId == request.shopId &&
                    state.sn == request.sn &&
                    state.masterSinceMillis > 0L &&
                    canServeAsMaster(request.deviceType)
            }
            ?.let { state ->
                baseProfile.copy(
                    isHost = true,
                    masterSinceMillis = state.masterSinceMillis
                )
            }

        // Example: a local persisted state at 500 with sn B against a peer at 500 with sn A
        // compares B above A, so the local device stays master. Against a peer at 600 it yields.
        // With no discovered master, any valid persisted state wins.
        val localIsExistingMaster = persistedMasterProfile != null &&
            discoveredMasterPeer
                ?.let { MASTER_PROFILE_COMPARATOR.compare(persistedMasterProfile, it.profile) >= 0 }
                ?: true

        val roleDecision = when {
            // Ad displays are matched first, so they take isHost false even when a valid persisted
            // state exists.
            request.deviceType == SyncDeviceType.AD_DISPLAY -> {
                val slaveDevice = baseProfile.copy(
                    isHost = false
                )
                SyncRoleDecision(
                    localProfile = slaveDevice,
                    peers = comparablePeers,
                    selectedMasterPeer = null,
                    channelType = request.channelType,
                    reason = SyncRoleDecisionReason.INDEPENDENT_AD_DISPLAY,
                    true
                )
            }

            localIsExistingMaster -> {
                // This is never null here, because localIsExistingMaster is true only when
                // persistedMasterProfile is set.
                val masterDevice = persistedMasterProfile ?: error("Required value was null.")
                SyncRoleDecision(
                    localProfile = masterDevice,
                    peers = comparablePeers,
                    selectedMasterPeer = null,
                    channelType = request.channelType,
                    reason = SyncRoleDecisionReason.PERSISTED_LOCAL_MASTER,
                    true
                )
            }

            // This case is reached only when there is no valid persisted state or that state ranks
            // below the discovered master.
            discoveredMasterPeer != null -> {
                val slaveDevice = baseProfile.copy(
                    isHost = false,
                    masterSinceMillis = 0L
                )
                SyncRoleDecision(
                    localProfile = slaveDevice,
                    peers = comparablePeers,
                    selectedMasterPeer = discoveredMasterPeer,
                    channelType = request.channelType,
                    reason = SyncRoleDecisionReason.MASTER_FOUND_IN_CHANNEL,
                    true
                )
            }

            else -> {
                val waitingDevice = baseProfile.copy(
                    isHost = false,
                    masterSinceMillis = 0L
                )
                // This is the only case that passes false as the last argument.
                SyncRoleDecision(
                    localProfile = waitingDevice,
                    peers = comparablePeers,
                    selectedMasterPeer = null,
                    channelType = request.channelType,
                    reason = SyncRoleDecisionReason.NO_MASTER_FOUND_WAITS,
                    false
                )
            }
        }

        CoreLogger.i(
            TAG,
            "resolve isHost sn=${request.sn}, shopId=${request.shopId}, channel=${request.channelType}, deviceType=${request.deviceType}, isHost=${roleDecision.localProfile.isHost}, reason=${roleDecision.reason}"
        )
        return roleDecision
    }

    private companion object {
        const val TAG = "SyncRoleResolver"
        val MASTER_PROFILE_COMPARATOR = compareBy<SyncDeviceProfile>(
            { it.masterSinceMillis },
            { it.sn }
        )
        val MASTER_PEER_COMPARATOR = compareBy<SyncPeer>(
            { it.profile.masterSinceMillis },
            { it.profile.sn }
        )
    }
}
