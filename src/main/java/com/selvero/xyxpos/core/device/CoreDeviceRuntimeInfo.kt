package com.selvero.xyxpos.core.device

/**
 * core 内设备页面展示模型。
 */
data class CoreDeviceRuntimeInfo(
    val sn: String,
    val deviceId: Long?,
    val displayName: String,
    val deviceTypeCode: String,
    val ipText: String,
    val isHost: Boolean?,
    val isLocal: Boolean,
    val isOnline: Boolean,
    val unbindPending: Boolean = false,
    val appVersion: String = "",
)
