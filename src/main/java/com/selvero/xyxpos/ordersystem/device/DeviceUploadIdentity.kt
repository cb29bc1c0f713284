/*
 * Immutable pair of a device's serial and numeric device id.
 */
package com.selvero.xyxpos.ordersystem.device

internal data class DeviceUploadIdentity(
    val sn: String,
    val deviceId: Long,
)
