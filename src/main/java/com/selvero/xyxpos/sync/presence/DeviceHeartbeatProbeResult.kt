package com.selvero.xyxpos.sync.presence

/**
 * 设备在线状态检测的单次结果。
 */
data class DeviceHeartbeatProbeResult(
    val consecutiveMisses: Int,
    val shouldMarkOffline: Boolean
)
