package com.selvero.xyxpos.sync.presence

import com.selvero.xyxpos.sync.model.SyncDeviceType

/**
 * 统一的设备心跳事件载荷。
 */
data class DeviceHeartbeatPayload(
    val heartbeatId: String,
    // 仅代表设备身份；店铺归属显式携带在 shopId。
    val sn: String,
    val shopId: Long,
    val isHost: Boolean,
    val deviceType: SyncDeviceType,
    val roleRevision: Long = 0L,
    val backendDeviceId: Long? = null,
    // 可选扩展字段。
    val remainingMemory: Long? = null,
    val processStartedAtMillis: Long,
    val sentAtMillis: Long,
    // Host 后端权威在线设备集合。
    val authoritativeOnlineSns: Set<String>? = null,
    val deviceDirectoryRevision: String? = null,
    val replicaSnapshotSession: String? = null
)
