package com.selvero.xyxpos.sync.model

/** 发布角色的只读快照；master/revision 字段同快照成组。 */
data class SyncRuntimeReadRole(
    val sn: String,
    val isHost: Boolean?,
    val deviceType: SyncDeviceType,
    val masterRevision: Long,
    val masterSn: String?,
    val selectedMasterRevision: Long?,
    val ready: Boolean
)
