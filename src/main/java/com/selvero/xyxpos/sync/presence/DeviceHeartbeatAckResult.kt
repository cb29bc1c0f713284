package com.selvero.xyxpos.sync.presence

/**
 * 心跳确认结果。
 *
 * @property acknowledged 是否已确认
 * @property roundTripMillis 往返耗时（毫秒），未知时为 null
 */
data class DeviceHeartbeatAckResult(
    val acknowledged: Boolean,
    val roundTripMillis: Long? = null,
)
