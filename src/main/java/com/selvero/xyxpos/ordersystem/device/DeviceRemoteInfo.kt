/*
 * Holds one device record as a flat value: absent ids, flags and sizes stay null, text fields are
 * non-null strings, and isLocal defaults to false.
 */
package com.selvero.xyxpos.ordersystem.device

data class DeviceRemoteInfo(
    val id: Long?,
    val sn: String,
    val name: String,
    val type: String,
    val bind: Boolean?,
    val host: Boolean?,
    val online: Boolean?,
    val deptId: Long?,
    val shopName: String,
    val deviceConfig: String,
    val createBy: String,
    val createTime: String,
    val lastOnlineTime: String,
    val resolutionWidth: Int?,
    val resolutionHigh: Int?,
    val remainingMemory: Long?,
    val isLocal: Boolean = false,
)
