package com.selvero.xyxpos.sync.model

/**
 * 同步运行态快照。
 *
 * 包含当前设备看到的本地身份、当前角色决策、当前已发现设备列表、局域网地址，
 * 以及已知设备列表（默认与已发现设备列表相同）。
 */
data class SyncRuntimeSnapshot(
    val localConfig: SyncLocalDeviceConfig?,
    val roleDecision: SyncRoleDecision?,
    val peers: List<SyncPeer>,
    val lanAddress: String,
    val knownPeers: List<SyncPeer> = peers
)
