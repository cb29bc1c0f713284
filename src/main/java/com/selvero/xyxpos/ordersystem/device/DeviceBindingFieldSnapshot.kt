package com.selvero.xyxpos.ordersystem.device

/**
 * Snapshot of the raw, nullable device binding fields.
 */
internal data class DeviceBindingFieldSnapshot(
    val deviceId: Long?,
    val sn: String?,
    val name: String?,
    val type: String?,
    val bind: Boolean?,
    val host: Boolean?,
    val shopId: Long?,
    val isLocal: Boolean?,
)
