/*
 * Checks that a received business message may act as a database control source and returns the
 * known peer that sent it. Each check throws IllegalArgumentException on failure, so callers get
 * either a matching peer or an exception.
 */
package com.selvero.xyxpos.sync.recovery

import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.model.hasSameAppVersion
import com.selvero.xyxpos.sync.model.isBusinessDataSecurityCompatible

/**
 * 校验消息的控制来源是已知对端，且与本机同属消息 token 对应的门店、均已就绪、
 * 应用版本相同并且业务数据安全兼容；不满足时抛出 IllegalArgumentException。
 */
internal fun bootstrapControlPeer(
    manager: MasterSlaveSyncManager,
    message: BusinessMessage
): SyncPeer {
    // The message must have been received by this same manager instance, compared by identity, and
    // the sender it arrived from must be the source it names.
    require(message.receivedSyncManager === manager && message.receivedFromSn == message.sourceSn)
    val receivedToken = requireNotNull(message.receivedShopScopeToken)
    val localDecision = requireNotNull(manager.latestRoleDecision)
    val localProfile = localDecision.localProfile
    // Only peers already in knownPeers qualify, and if several share the serial number the first
    // one is used.
    val sourcePeer = manager.knownPeers.firstOrNull { peer ->
        peer.profile.sn == message.sourceSn
    } ?: throw IllegalArgumentException("数据库控制来源尚未认证 message=$message")
    val sourceProfile = sourcePeer.profile
    // The message, the local profile and the source profile must all match the token's shop.
    require(
        message.shopId == receivedToken.shopId &&
            localProfile.shopId == receivedToken.shopId &&
            sourceProfile.shopId == receivedToken.shopId &&
            localProfile.businessReady &&
            sourceProfile.businessReady &&
            hasSameAppVersion(localProfile, sourceProfile) &&
            isBusinessDataSecurityCompatible(localProfile, sourceProfile)
    ) {
        "数据库控制来源不属于原同店认证 message=$message local=$localProfile peer=$sourcePeer token=$receivedToken"
    }
    return sourcePeer
}
