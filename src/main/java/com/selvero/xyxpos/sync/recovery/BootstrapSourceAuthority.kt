package com.selvero.xyxpos.sync.recovery

import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.model.hasSameAppVersion
import com.selvero.xyxpos.sync.model.isBusinessDataSecurityCompatible

/**
 * 引导期间权威快照校验器。
 *
 * 校验引导来源 peer 仍是当前选定的主机，且本机与来源的关键属性自创建以来未发生变化。
 */
class BootstrapSourceAuthority(
    private val manager: MasterSlaveSyncManager,
    private val source: SyncPeer
) {
    /**
     * The decision at construction is the baseline that validate compares against. With no
     * decision yet, this throws.
     */
    private val initialDecision = checkNotNull(manager.latestRoleDecision)
    private val local = initialDecision.localProfile

    /**
     * Construction fails unless the role decision is ready and its selected master is this source.
     */
    init {
        check(
            initialDecision.ready &&
                initialDecision.selectedMasterPeer?.profile?.sn == source.profile.sn
        )
        validate()
    }

    fun validate() {
        val decision = checkNotNull(manager.latestRoleDecision)
        val current = decision.localProfile
        val selected = decision.selectedMasterPeer
        val knownSource = manager.knownPeers.firstOrNull { it.profile.sn == source.profile.sn }
        val knownMaster = manager.knownMasterForBootstrap()
        // A null selection is allowed, but a non-null one must be the source. The
        // masterSinceMillis check catches the same device being re-elected as host.
        val sourceUnchanged = current.sn == local.sn &&
            current.shopId == local.shopId &&
            current.isHost == false &&
            current.businessHmacKeyId == local.businessHmacKeyId &&
            current.businessProtocolVersion == local.businessProtocolVersion &&
            (selected == null || selected.profile.sn == source.profile.sn) &&
            knownMaster?.profile?.sn == source.profile.sn &&
            current.businessReady &&
            knownSource != null &&
            knownSource.profile.businessReady &&
            knownSource.profile.isHost == true &&
            knownSource.profile.deviceType == SyncDeviceType.POS &&
            knownSource.profile.masterSinceMillis == source.profile.masterSinceMillis &&
            isBusinessDataSecurityCompatible(current, knownSource.profile) &&
            hasSameAppVersion(current, knownSource.profile) &&
            manager.isKnownPeerConnectionAddress(source, source.location.address) &&
            knownSource.location.channel.equals(source.location.channel, ignoreCase = true)
        // Any mismatch throws IllegalStateException. The message carries the baseline, current and
        // known state.
        check(sourceUnchanged) {
            "权威快照来源已变化 master=${source.profile.sn} shopId=${local.shopId} initialLocal=$local source=$source current=$decision known=$knownSource knownMaster=$knownMaster"
        }
    }
}
