package com.selvero.xyxpos.sync.model

/** 某个本地 SN 的当前运行状态快照。 */
data class SyncLocalRuntimeState(
    val shopId: Long,
    val bindingGeneration: Long,
    val sn: String,
    val displayName: String,
    val deviceType: SyncDeviceType,
    val isHost: Boolean?,
    val roleReady: Boolean,
    val serviceOnline: Boolean?,
    val masterRevision: Long = 0L
)
