/*
 * Holds the shop token and the source peer's identity fields as one immutable value for a copy
 * run.
 */
package com.selvero.xyxpos.sync.recovery

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncPeer

/**
 * 复制作用域：门店 token 与来源对端身份的不可变快照。
 */
internal data class BootstrapCopyScope(
    val manager: MasterSlaveSyncManager,
    val token: ShopDataScopeToken,
    val sourceSn: String,
    val masterSinceMillis: Long,
    val keyId: String,
    val protocolVersion: Int,
    val channel: String
) {
    /**
     * Builds the scope from a peer's profile and location. The channel is lowercased, so peers
     * whose channel differs only in letter case give equal scopes.
     */
    constructor(
        manager: MasterSlaveSyncManager,
        token: ShopDataScopeToken,
        peer: SyncPeer
    ) : this(
        manager = manager,
        token = token,
        sourceSn = peer.profile.sn,
        masterSinceMillis = peer.profile.masterSinceMillis,
        keyId = peer.profile.businessHmacKeyId,
        protocolVersion = peer.profile.businessProtocolVersion,
        channel = peer.location.channel.lowercase()
    )
}
