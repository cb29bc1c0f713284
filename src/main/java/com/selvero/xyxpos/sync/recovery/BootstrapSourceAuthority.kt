/*
 * Checks that the master POS chosen as the bootstrap source stays the same master for the whole
 * bootstrap. BootstrapSourceAuthority takes the manager's latest role decision when it is built.
 * Each validate call compares later decisions and known peers against that snapshot and throws on
 * any drift. awaitBootstrapSource checks the published role once. It then polls
 * authenticatedSource until it finds a business peer for that master whose key id matches the
 * stored credentials. Both paths fail with IllegalStateException rather than return a source that
 * has changed.
 */
package com.selvero.xyxpos.sync.recovery

import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.model.hasSameAppVersion
import com.selvero.xyxpos.sync.model.isBusinessDataSecurityCompatible
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.ShopSyncCredentials
import com.selvero.xyxpos.core.data.sync.ShopSyncCredentialsStore
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.isSameSyncScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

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
     * This snapshot is taken once. Later validate calls compare against this local profile, so any
     * change to serial, shop, key id or protocol version after construction fails.
     */
    private val initialDecision = checkNotNull(manager.latestRoleDecision)
    private val local = initialDecision.localProfile

    init {
        // Construction fails unless the decision is ready and selects this source by serial.
        // validate then runs straight away.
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
        // isHost must be exactly false, so null also fails. selected may be null, but
        // knownMasterForBootstrap must still name the source. masterSinceMillis must also match,
        // so a peer that was re-elected with a new start time counts as changed.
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
        check(sourceUnchanged) {
            "权威快照来源已变化 master=${source.profile.sn} shopId=${local.shopId} initialLocal=$local source=$source current=$decision known=$knownSource knownMaster=$knownMaster"
        }
    }
}

internal suspend fun awaitBootstrapSource(
    request: DeviceControlRequestContext,
    masterSn: String,
    timeoutMillis: Long = 30_000L,
    readCredentials: (ShopDataScopeToken, () -> Unit) -> ShopSyncCredentials? = ShopSyncCredentialsStore::current
): SyncPeer {
    val manager = request.manager
    // The initial role fixes expectedMaster. Every later poll compares against its serial and
    // masterSinceMillis.
    val initialRole = checkNotNull(request.readPublishedRole())
    val expectedMaster = checkNotNull(initialRole.selectedMasterPeer?.profile)
    if (!initialRole.ready ||
        initialRole.localProfile.isHost != false ||
        expectedMaster.sn != masterSn ||
        expectedMaster.shopId != request.token.shopId ||
        !isSameSyncScope(initialRole.localProfile, expectedMaster) ||
        !initialRole.localProfile.hasSameAppVersion(expectedMaster)
    ) {
        error("权威快照来源不可用 token=${request.token} master=$masterSn decision=$initialRole")
    }

    // 每 250ms 轮询一次，直到拿到已认证的主机来源
    val peer = withTimeoutOrNull(timeoutMillis) {
        var candidate = manager.authenticatedSource(request, expectedMaster, readCredentials)
        while (candidate == null) {
            delay(250)
            candidate = manager.authenticatedSource(request, expectedMaster, readCredentials)
        }
        candidate
    }
    // A timeout surfaces as an error. It records the role read at that moment for comparison with
    // expectedMaster.
    return peer ?: error(
        "等待主 POS 通信凭据超时 token=${request.token} master=$expectedMaster " +
            "current=${request.readPublishedRole()}"
    )
}

// 主机来源未变化，且业务对端与本机凭据的密钥一致时返回该对端，否则返回 null
private fun MasterSlaveSyncManager.authenticatedSource(
    context: DeviceControlRequestContext,
    expectedMaster: SyncDeviceProfile,
    readCredentials: (ShopDataScopeToken, () -> Unit) -> ShopSyncCredentials?
): SyncPeer? {
    val role = checkNotNull(context.readPublishedRole())
    val currentMaster = role.selectedMasterPeer?.profile
    // The `== true` comparison lets a null master pass this check. A null master is handled below
    // as not yet ready and returns null.
    if (role.localProfile.isHost != false ||
        currentMaster?.let { current ->
            current.sn != expectedMaster.sn ||
                current.masterSinceMillis != expectedMaster.masterSinceMillis ||
                !role.localProfile.hasSameAppVersion(current)
        } == true
    ) {
        error("等待通信凭据时主机来源已变化 token=${context.token} original=$expectedMaster current=$role")
    }
    if (!role.ready || currentMaster == null) return null
    // The key id comes from the current role's master. If that key id is not yet seen on a
    // business peer, the result stays null and polling continues.
    val peer = businessPeers.firstOrNull {
        it.profile.sn == expectedMaster.sn &&
            it.profile.masterSinceMillis == expectedMaster.masterSinceMillis &&
            it.profile.businessHmacKeyId == currentMaster.businessHmacKeyId
    } ?: return null
    // The reader receives context.requireCurrent as a callback. It is called once more after the
    // read, before the credentials are compared.
    val credentials = readCredentials(context.token) { context.requireCurrent() }
    context.requireCurrent()
    // If the credentials are null or have a different keyId, the result is null and the caller
    // keeps polling.
    return peer.takeIf { credentials?.keyId == peer.profile.businessHmacKeyId }
}
