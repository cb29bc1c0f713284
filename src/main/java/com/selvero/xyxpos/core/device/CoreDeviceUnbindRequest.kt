/*
 * Request data for unbinding one device from a shop, identified by serial number.
 */
package com.selvero.xyxpos.core.device

data class CoreDeviceUnbindRequest(
    val shopId: Long,
    val deviceId: Long?,
    val sn: String
)
