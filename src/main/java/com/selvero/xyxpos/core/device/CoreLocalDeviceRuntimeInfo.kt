/*
 * Immutable snapshot of a device's shop, binding generation, serial, display name and type code,
 * with role-ready, host and online flags; the host and online flags may be null.
 */
package com.selvero.xyxpos.core.device

data class CoreLocalDeviceRuntimeInfo(
    val shopId: Long,
    val bindingGeneration: Long,
    val sn: String,
    val displayName: String,
    val deviceTypeCode: String,
    val isHost: Boolean?,
    val roleReady: Boolean,
    val isOnline: Boolean?,
)
