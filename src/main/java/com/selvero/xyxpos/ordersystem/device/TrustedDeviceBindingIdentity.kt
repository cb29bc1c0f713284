/*
 * Holds the device ID, SN and shop ID accepted by the trusted binding check.
 */
package com.selvero.xyxpos.ordersystem.device

internal data class TrustedDeviceBindingIdentity(
    val deviceId: Long,
    val sn: String,
    val shopId: Long
)
