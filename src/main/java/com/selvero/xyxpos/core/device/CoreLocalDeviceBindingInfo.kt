/*
 * Binding state of the local device; every field is nullable.
 */
package com.selvero.xyxpos.core.device

data class CoreLocalDeviceBindingInfo(
    val deviceId: Long?,
    val sn: String?,
    val displayName: String?,
    val localDeviceTypeCode: String?,
    val bound: Boolean?,
    val localIsHost: Boolean?,
    val shopId: Long?,
    val isLocallyPending: Boolean?
)
