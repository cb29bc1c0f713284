/*
 * Holds the binding fields compared when deciding whether identity changed.
 */
package com.selvero.xyxpos.ordersystem.device

internal data class DeviceBindingIdentity(
    val shopId: Long?,
    val sn: String,
    val deviceId: Long?,
    val bound: Boolean?,
)
